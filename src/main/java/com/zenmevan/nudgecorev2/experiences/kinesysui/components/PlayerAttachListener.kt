/*
 * Links a VideoComponent's ExoPlayer to the attach state of the view this listener is registered
 * on. On attach it unmutes and starts the player; on detach it stops and releases it and clears
 * the component's reference through the companion helpers, so getPlayer then returns null.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.view.View

import com.zenmevan.nudgecorev2.utility.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlayerAttachListener(
    private val component: VideoComponent
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        Logger.log("ViewLifecycle", "${v.id} attached to window")
        val player = VideoComponent.getPlayer(component)
        // Volume 1 overrides the mute (0) set when the component prepared the player.
        player?.volume = 1f
        player?.playWhenReady = true
        player?.play()
    }

    override fun onViewDetachedFromWindow(v: View) {
        Logger.log("ViewLifecycle", "${v.id} detached from window")
        
        val player = VideoComponent.getPlayer(component)
        if (player != null) {
            Logger.log("ViewLifecycle", "Player stopped")
            CoroutineScope(Dispatchers.Main).launch {
                VideoComponent.getPlayer(component)?.stop()
                VideoComponent.getPlayer(component)?.release()
                VideoComponent.releasePlayer(component)
            }
        }
        
        VideoComponent.getPlayer(component)?.stop()
        VideoComponent.getPlayer(component)?.release()
        VideoComponent.releasePlayer(component)
    }
}
