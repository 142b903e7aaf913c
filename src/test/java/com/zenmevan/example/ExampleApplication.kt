package com.zenmevan.example

import android.app.Application
import com.squareup.picasso.Picasso
import com.sun.net.httpserver.HttpServer
import com.zenmevan.nudgecorev2.core.NudgeCore
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.Region

/**
 * The example host app: it starts the backend stand-in on 127.0.0.1 (once per process), points the
 * SDK at it and starts the SDK, as an app's Application.onCreate does.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        val server = backend ?: stubs.backend.start(0, campaigns).also { backend = it }
        NudgeSessionData.globalUrl = "http://127.0.0.1:${server.address.port}/api/"
        NudgeSessionData.baseUrl = NudgeSessionData.globalUrl + "sdk/"
        // Robolectric makes a new Application for every test of a class in one process, while
        // Picasso keeps the singleton NudgeCore set for the last one.
        Picasso::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        NudgeCore.initialize(this, API_KEY, debugMode = true, region = Region.IN)
    }

    companion object {
        const val API_KEY = "example-key"
        var campaigns = "src/test/resources/campaigns.json"
        var backend: HttpServer? = null
    }
}
