package com.zenmevan.nudgecorev2.experiences.spithewheel

import android.webkit.WebView
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import okhttp3.Response
import org.json.JSONObject

class SpinCallback(private val webView: WebView) : ResponseHandler {
    /**
     * The body is read once; a non-JSON body makes JSONObject throw. With no body, target is null
     * and the page receives stopSpin(null).
     */
    override fun onSuccess(response: Response?) {
        if (response != null) {
            val responseString = response.body?.string()
            val jsonResponse = responseString?.let { JSONObject(it) }
            Logger.log("spinthewheelresponse", "$jsonResponse")
            val target = jsonResponse?.let { JsonUtils.getInt("section_idx", it) }
            Logger.log("target", "$target")
            // The answer arrives off the main thread; the WebView is touched only on it.
            webView.post { webView.evaluateJavascript("stopSpin($target)", null) }
        }
    }

    override fun onFailure(error: String) {
        Logger.log("spinthewheelerror", error)
        // With no answer, the page receives stopSpin(null), as for an empty body.
        webView.post { webView.evaluateJavascript("stopSpin(null)", null) }
    }
}
