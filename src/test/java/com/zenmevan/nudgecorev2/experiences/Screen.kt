package com.zenmevan.nudgecorev2.experiences

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.zenmevan.example.idleUntil
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The root views of every window shown (activities, dialogs, popup windows), oldest first. */
@Suppress("UNCHECKED_CAST")
fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
    .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

private fun find(v: View, text: String): View? = when {
    v is TextView && v.text.toString().trim() == text && v.isShown -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
    else -> null
}

/** The shown view of any window whose text is [text]. */
fun shown(text: String): View? = windows().reversed().firstNotNullOfOrNull { find(it, text) }

/** Draws every window at its place on screen into target/[name].png. */
fun snap(name: String) {
    val roots = windows().filter { it.isShown && it.width > 0 }
    val bmp = Bitmap.createBitmap(roots[0].width, roots[0].height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    roots.forEach { v ->
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
    }
    File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/** idleUntil with the main looper's clock moving on, so the SDK's delayed posts run. */
fun idleRunning(done: () -> Boolean) = idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }
