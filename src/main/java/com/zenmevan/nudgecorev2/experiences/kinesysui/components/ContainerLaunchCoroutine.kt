/*
 * Hands one nudge experience to KinesysUiBuilder for rendering and hides two extra containers when
 * the builder calls back. The constructor only stores the text, target containers, JSON inputs and
 * six five-argument callbacks plus one six-argument callback. launch() passes them all through in
 * one render call. It also supplies hideOverlay as a callback, so rendering can collapse
 * secondaryContainer and overlayContainer. The code runs once per launch() call and keeps no state
 * of its own.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import org.json.JSONObject

class ContainerLaunchCoroutine(
    private val text: String,
    private val container: ViewGroup,
    private val payload: JSONObject?,
    private val extras: JSONObject?,
    private val options: JSONObject?,
    private val onAction: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onDismiss: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onClose: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onError: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onShown: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onFinish: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onTrack: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val metadata: HashMap<String, String>?,
    private val timeout: Int?,
    private val dismissOnTap: Boolean,
    private val layoutMode: Int,
    private val settings: JSONObject?,
    private val extraData: JSONObject?,
    private val secondaryContainer: ViewGroup,
    private val overlayContainer: ViewGroup
) {

    fun launch() {
        // NudgeSessionData.context must be an Activity at call time, because the `as` cast throws
        // ClassCastException otherwise. A null metadata becomes an empty map. Several constructor
        // values reach render under other names: timeout as retryCount, dismissOnTap as isShowUi,
        // layoutMode as totalSteps, settings as payload and extraData as rootJson. userActionFlag
        // is always true here.
        KinesysUiBuilder().render(
            text.toString(),
            NudgeSessionData.context as Activity,
            container,
            payload,
            extras,
            options,
            onAction,
            onDismiss,
            onClose,
            onError,
            onShown,
            onFinish,
            onTrack,
            { hideOverlay() },
            customData = metadata ?: hashMapOf(),
            retryCount = timeout,
            isShowUi = dismissOnTap,
            totalSteps = layoutMode,
            payload = settings,
            userActionFlag = true,
            rootJson = extraData
        )
    }

    /**
     * Sets both containers to GONE, not INVISIBLE, so they are removed from layout as well as
     * hidden. It runs only when the builder calls the lambda passed in launch().
     */
    private fun hideOverlay() {
        secondaryContainer.visibility = View.GONE
        overlayContainer.visibility = View.GONE
    }
}
