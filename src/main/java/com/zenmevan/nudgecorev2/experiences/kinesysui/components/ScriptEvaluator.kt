/*
 * Runs a fixed JavaScript string in a WebViewContainer's content layout and ignores the result.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

class ScriptEvaluator(
    private val host: WebViewContainer,
    private val script: String
) {
    fun evaluate() {
        host.contentLayout.evaluateJavascript(script, null)
    }
}
