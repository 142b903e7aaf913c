package com.zenmevan.example

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper until done() holds (the SDK's network calls finish on their own threads),
 * failing after timeoutMs.
 */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The main looper's clock moves on as the wall clock does, so the SDK's delayed posts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

/**
 * Runs the main looper until the backend stand-in has had no new call for a while: the calls that
 * follow an identify (init, fetch, referral, coins) are done.
 */
fun idleUntilQuiet() {
    var seen = -1
    while (seen != stubs.backend.requests.size) {
        seen = stubs.backend.requests.size
        repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) }
    }
}
