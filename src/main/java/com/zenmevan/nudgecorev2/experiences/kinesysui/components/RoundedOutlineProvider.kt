package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Gives the view a rounded-rectangle outline of its own size, so clipToOutline rounds its corners.
 */
class RoundedOutlineProvider(private val radius: Number) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
    }
}
