package com.zenmevan.example

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until done() holds (the SDK's network calls finish on their own threads),
 * failing after timeoutMs.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
