package com.zenmevan.nudgecorev2.experiences.quiz.core

import android.graphics.drawable.BitmapDrawable

/**
 * Told when an image load ends, with the loaded drawable or without.
 */
interface ImageLoadCallback {
    fun onLoaded(drawable: BitmapDrawable)
    fun onLoadFailed()
}
