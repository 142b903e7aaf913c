// Stand-in for Rive's RiveAnimationView (app.rive:rive-android 11.10.0 draws through a native
// library no desktop JVM loads): a plain View that keeps what it is given and draws nothing.
package app.rive.runtime.kotlin

import android.content.Context
import android.view.View

import app.rive.runtime.kotlin.core.Alignment
import app.rive.runtime.kotlin.core.File
import app.rive.runtime.kotlin.core.Fit
import app.rive.runtime.kotlin.core.Loop

class RiveAnimationView(context: Context) : View(context) {
    var file: File? = null
        private set
    var autoplay = false
        private set
    var fit: Fit? = null
        private set
    var alignment: Alignment? = null
        private set
    var loop: Loop? = null
        private set

    fun setRiveFile(file: File, autoplay: Boolean, fit: Fit, alignment: Alignment, loop: Loop) {
        this.file = file
        this.autoplay = autoplay
        this.fit = fit
        this.alignment = alignment
        this.loop = loop
    }
}
