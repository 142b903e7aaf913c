package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.WebViewContainer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONObject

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
            // The tag "nudge_<id>" lets this view be found in the container by component id.
            containerView2.tag = "nudge_${component.id}"
            val webView = containerView2.linearContainer
            webView.settings.javaScriptEnabled = true
            Logger.log("CustomHTML" , component.props.customHtml)

            webView.loadData(component.props.customHtml, "text/html", "UTF-8")
            // performClick runs for every touch event, including each move, so a click handler can
            // fire several times during one gesture.
            webView.setOnTouchListener { view, event ->
                onWebViewTouch(view,event)
            }
            // 0 is a fully transparent colour, so whatever is behind the page shows through.
            webView.setBackgroundColor(0)

            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            // Runs five seconds after loadData, whether or not the page has finished loading.
            webView.postDelayed({
                sendDataToWebView(webView)
            }, 5000)
            container.addView(containerView2)
            container.requestLayout()


        } catch (e: java.lang.Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("CHTML Ui "), "KINESYS")
        }
        // This call is outside the try, so the id is removed even when building the web view
        // throws.
        layoutManager.removeAndMaybeFinish(component.id)
    }

    companion object {

        private fun onWebViewTouch(view: View, event: MotionEvent): Boolean {
            // Return false to allow the event to propagate
            view.performClick()
            return false
        }

        // Passes a sample JSON payload to the page's receiveDataFromAndroid function
        private fun sendDataToWebView(
            webView: WebView
        ) {
            val dataToSend = mapOf(
                "message" to "Hello from Android!",
                "timestamp" to System.currentTimeMillis(),
                "user" to mapOf("id" to 123, "name" to "Jane Doe")
            )
            val jsonString = JSONObject(dataToSend).toString()
            // The JSON is wrapped in single quotes, so the page's function receives it as a string
            // it must parse itself.
            webView.evaluateJavascript("receiveDataFromAndroid('$jsonString')", null)
        }
    }

}
