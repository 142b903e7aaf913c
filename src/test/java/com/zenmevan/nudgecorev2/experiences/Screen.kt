package com.zenmevan.nudgecorev2.experiences

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.idleUntil
import com.zenmevan.nudgecorev2.core.Nudge
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The root views of every window shown (activities, dialogs, popup windows), oldest first. */
@Suppress("UNCHECKED_CAST")
fun windows(): List<View> = WindowManagerGlobal::class.java.getDeclaredField("mViews")
    .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>

/** The first view of this tree (itself included, depth first) that match holds for. */
fun View.find(match: (View) -> Boolean): View? = when {
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}

/** The shown view of any window whose text is [text]. */
fun shown(text: String): View? = windows().reversed().firstNotNullOfOrNull { w ->
    w.find { it is TextView && it.text.toString().trim() == text && it.isShown }
}

/** Every fragment of fm and of its fragments' own managers. */
fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

/** Draws view into target/[name].png. */
fun shot(view: View, name: String) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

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

/** The host's activity comes up, the campaigns are fetched, example-user is identified and event tracked. */
fun startAndTrack(event: String): ExampleActivity {
    val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
    idleUntil { stubs.backend.requests.any { it.startsWith("GET /api/sdk/fetch") } }
    Nudge.getInstance().userIdentifier("example-user")
    idleUntil { NudgeCentralRepository.requireInstance().userDetails != null }
    Nudge.getInstance().track(event)
    return activity
}
