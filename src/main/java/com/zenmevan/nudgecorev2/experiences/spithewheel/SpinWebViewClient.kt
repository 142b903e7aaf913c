package com.zenmevan.nudgecorev2.experiences.spithewheel

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Hands the wheel's widget props (JSON text) to the page once it has loaded, through the page's
 * receiveDataFromAndroid function.
 */
class SpinWebViewClient(private val webView: WebView, private val data: String) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        webView.evaluateJavascript("receiveDataFromAndroid($data)", null)
    }
}
