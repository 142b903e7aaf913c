/*
 * Renders a component's custom HTML inside a WebViewContainer built from the component props. Its
 * inner WebView gets JavaScript enabled, the HTML loaded, a touch listener and a transparent
 * background, and the result is added to the parent container. Unlike the other builders,
 * markRendered runs after the try/catch, so the component id is reported even when building
 * throws.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.WebViewContainer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger

class HtmlViewBuilder(
    private val component: ContainerComponent,
    private val context: Context,
    private val container: ViewGroup,
    private val clickListener: View.OnClickListener?,
    private val interactive: Boolean,
    private val layoutManager: KinesysUiBuilder

    ) {

    fun build(){
        try {
            Logger.log("CHTML ID", component.id)
            val containerView2 = WebViewContainer(
                context,
                component.props,
                container,
                clickListener,
                interactive
            )
            // The tag is derived from the component id, so an id of "a1" gives the tag "nudge_a1";
            // two components with the same id get the same tag.
            containerView2.tag = "nudge_${component.id}"
            val webView = containerView2.linearContainer
            webView.settings.javaScriptEnabled = true
            Logger.log("CustomHTML" , component.props.customHtml)

            // With a null base URL, relative links in the HTML resolve against about:blank, and
            // the string is treated as UTF-8 encoded HTML.
            webView.loadDataWithBaseURL(null, component.props.customHtml, "text/html", "UTF-8", null)
            // performClick runs only when the finger lifts, so a click handler fires once per
            // gesture.
            webView.setOnTouchListener { view, event ->
                onWebViewTouch(view,event)
            }
            // 0 is the ARGB value with zero alpha, so the WebView draws no background of its own.
            webView.setBackgroundColor(0)

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            container.addView(containerView2)
            container.requestLayout()


        } catch (e: java.lang.Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CHTML Ui "), "KINESYS")
        }
        layoutManager.markRendered(component.id)
    }

    companion object {

        /**
         * performClick calls whatever OnClickListener is set on the view. Other actions such as
         * DOWN and MOVE only pass through untouched.
         */
        private fun onWebViewTouch(view: View, event: MotionEvent): Boolean {
            // Return false to allow the event to propagate
            if (event.action == MotionEvent.ACTION_UP) {
                view.performClick()
            }
            return false
        }
    }

}
