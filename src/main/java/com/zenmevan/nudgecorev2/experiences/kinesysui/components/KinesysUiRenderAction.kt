/*
 * Hands a KinesysUI JSON payload to a new KinesysUiBuilder, which draws into the layout of one
 * carousel ViewHolder and reuses the adapter's click, swipe and page-change handlers and settings.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.app.Activity
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData

/**
 * Renders a KinesysUI payload into the given carousel item ViewHolder.
 */
internal class KinesysUiRenderAction(
    private val payload: JsonObject,
    private val callbacks: CarouselAdapter.CarouselViewHolder,
    private val host: CarouselAdapter,
) {
    /**
     * The payload is serialized back to a string for the builder, and NudgeSessionData.context
     * must be an Activity at call time or the cast throws. Host fields go in under the builder's
     * parameter names as they stand, and each render gets a fresh empty customData map.
     */
    fun render() {
        val builder = KinesysUiBuilder()
        builder.render(
            payload.toString(),
            NudgeSessionData.context as Activity,
            callbacks.layout,
            null,
            null,
            null,
            host.buttonClickHandler,
            host.textClickHandler,
            host.imageClickHandler,
            host.containerClickHandler,
            host.timerClickHandler,
            host.swipeClickHandler,
            host.pageChangeHandler,
            customData = HashMap(),
            retryCount = host.limit,
            isShowUi = host.autoScroll,
            totalSteps = host.delay,
            payload = host.json,
            rootJson = host.root
        )
    }
}
