// Stand-in for Rive's Rive (app.rive:rive-android 11.10.0, whose init loads a native library no
// desktop JVM loads): nothing to load here.
package app.rive.runtime.kotlin.core

import android.content.Context

object Rive {
    fun init(context: Context) {}
}
