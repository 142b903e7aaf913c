/*
 * Each test acts as a React Native app: it builds the example activity, makes it the React
 * context's current activity, starts the SDK through app.module, and then plays JS. Playing JS
 * means calling module methods, reading what the bridge sent through app.js, or setting
 * app.js.listener to answer events as they arrive. Helper functions carry the shared steps. start
 * and identify wait on the request list in stubs.backend and on the central repository. jsMap and
 * jsArray build bridge values, emitted and callbacks filter sent events, and promise fails the
 * test on any rejection.
 */
package com.zenmevan.nudgecorev2.bridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule
import com.garrevio.NudgeReactNative
import com.garrevio.NudgeStoryWidgetManager
import com.garrevio.NudgeFragment
import com.garrevio.NudgeWidgetManager
import com.zenmevan.example.ExampleActivity
import com.zenmevan.example.ExampleApplication
import com.zenmevan.example.ExampleRNApplication
import com.zenmevan.example.idleUntil
import com.zenmevan.example.idleUntilQuiet
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.enums.Region
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.util.Base64

/**
 * The React Native start: the example host's application extends NudgeRNApplication and lists the
 * SDK's package; each test plays JS, calling the package's module and answering its events.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleRNApplication::class)
class ReactNativeTest {
    /**
     * These are getters rather than stored values, so each use reads the application, request list
     * and repository as they stand at that moment.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ExampleRNApplication
    private val requests get() = stubs.backend.requests
    private val repository get() = NudgeCentralRepository.requireInstance()

    /** As a React Native app starts: its activity comes up, then JS starts the SDK. */
    private fun start(region: String = "in"): ExampleActivity {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        app.react.currentActivity = activity
        app.module.nudgeInitialise(ExampleApplication.API_KEY, true, region, false, false)
        // start returns only once a GET /api/sdk/fetch has been recorded, so callers act on an SDK
        // that has started.
        idleUntil { requests.any { it.startsWith("GET /api/sdk/fetch") } }
        return activity
    }

    private fun identify(extId: String = "rn-user") {
        app.module.userIdentifier(extId, "Asha", null, null, null, jsMap("Tier" to "gold", "age" to 30.0))
        idleUntil { repository.userDetails?.uid != null && requests.any { it.startsWith("POST /api/sdk/identify") && extId in it } }
    }

    /** Runs the main looper with its clock moving, for the SDK's delayed posts. */
    private fun idleTimedUntil(done: () -> Boolean) =
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    private fun jsMap(vararg pairs: Pair<String, Any>) = WritableNativeMap().apply {
        // Only String, Double, ReadableMap and ReadableArray values are put. Any other type, an
        // Int for example, matches no branch and its key is left out, so numbers here are written
        // as Doubles such as 30.0.
        for ((key, value) in pairs) when (value) {
            is String -> putString(key, value)
            is Double -> putDouble(key, value)
            is ReadableMap -> putMap(key, value)
            is ReadableArray -> putArray(key, value)
        }
    }

    private fun jsArray(vararg maps: ReadableMap) = WritableNativeArray().apply { maps.forEach { pushMap(it) } }

    /**
     * This keeps the payloads of events sent under name, in order; each payload is cast to
     * ReadableMap, so a payload of another type throws.
     */
    private fun emitted(name: String) = app.js.emitted.filter { it.first == name }.map { it.second as ReadableMap }

    /**
     * SDK callbacks arrive as NUDGE_CALLBACKS events; this keeps those whose ACTION field equals
     * action.
     */
    private fun callbacks(action: String) = emitted("NUDGE_CALLBACKS").filter { it.getString("ACTION") == action }

    private fun promise(resolved: (Any?) -> Unit) = object : Promise {
        override fun resolve(value: Any?) = resolved(value)
        // Any rejection fails the test at once with its code and message.
        override fun reject(code: String, message: String?) = fail("$code $message")
    }

    /**
     * The payload's exp of 1 is a time long past, so every token made here is already expired. n
     * differs per call, so no two tokens have the same text, while the first and last segments
     * stay fixed.
     */
    private fun expiredJwt(n: Int) = "e30." +
        Base64.getUrlEncoder().withoutPadding().encodeToString("{\"exp\":1,\"n\":$n}".toByteArray()) + ".sig"

    @Test
    fun jsStartsTheSdkInItsRegion() {
        start("us")
        assertEquals(Region.US, NudgeSessionData.region)
        assertEquals(PLATFORM.REACT_NATIVE.ordinal, NudgeSessionData.platformEnum)
        assertTrue(requests.any { it.startsWith("POST /api/sdk/init") })
        app.module.nudgeInitialise(ExampleApplication.API_KEY, true, "eu", false, false)
        // A second start with "eu" leaves the region at IN, not the earlier US. So the second call
        // sets the region again, and "eu" comes out as Region.IN.
        assertEquals(Region.IN, NudgeSessionData.region)
    }

    @Test
    fun jsIdentifiesTracksAddsLeadsAndSignsOut() {
        start()
        identify()
        // The JS property "Tier" with value "gold" is looked for as lowercase "tier" in the
        // identify request, and 30.0 as the integer 30.
        assertTrue(requests.last { it.startsWith("POST /api/sdk/identify") }.let { "\"tier\":\"gold\"" in it && "\"age\":30" in it })
        app.module.track("rn_screen_viewed", jsMap("items" to 2.0))
        idleUntil { requests.any { it.startsWith("POST /api/sdk/track") && "rn_screen_viewed" in it && "\"items\":2" in it } }
        app.module.addLeads(jsArray(jsMap("externalId" to "friend-1", "name" to "Ravi"), jsMap("name" to "No id")))
        idleUntil { emitted("LEAD_ADDITION").isNotEmpty() }
        assertTrue(emitted("LEAD_ADDITION").single().getBoolean("RESULT"))
        // Two leads go in, the second with no externalId. The request holds friend-1 and not the
        // second lead's name, so only the lead with an id is sent, yet LEAD_ADDITION still reports
        // true.
        assertTrue(requests.last { it.startsWith("POST /api/sdk/leads") }.let { "friend-1" in it && "No id" !in it })
        idleUntilQuiet()
        app.module.userSignOut()
        idleUntil { repository.userDetails == null }
    }

    @Test
    fun sdkEventsReachJsAsNudgeCallbacks() {
        start()
        identify("rn-events-user")
        app.module.track("cart_viewed")
        idleUntil { callbacks("NUDGE_TRACK_EVENT").isNotEmpty() }
        val identified = callbacks("NUDGE_USER_IDENTIFIER_SUCCESS").last()
        assertEquals("CORE", identified.getString("TYPE"))
        // DATA of the identify success is read as a string, while DATA of the track event is read
        // as a map, so the two callbacks carry different shapes.
        assertTrue(identified.getString("DATA") != null)
        assertEquals("CORE", callbacks("NUDGE_TRACK_EVENT").last().getString("TYPE"))
        assertTrue(callbacks("NUDGE_TRACK_EVENT").last().getMap("DATA") != null)
    }

    @Test
    fun jsAnswersEachTokenRequestWithANewToken() {
        start()
        var n = 0
        // Every REFRESH_TOKEN request is answered with a new expired token, numbered by ++n so
        // each answer differs. Refresh is opted into before identify, so the identify and track
        // calls both go through it.
        app.js.listener = { name, _ -> if (name == "REFRESH_TOKEN") app.module.sendRefreshToken(expiredJwt(++n)) }
        app.module.optForRefreshToken(true)
        identify()
        app.module.track("rn_token_checked")
        idleUntil { requests.any { it.startsWith("POST /api/sdk/track") && "rn_token_checked" in it } }
        val sent = stubs.backend.headers.mapNotNull { it["Authorization"]?.firstOrNull() }
        // This collects the first Authorization value of every recorded call that had one. At
        // least two values with none repeated shows that no token was sent on two calls.
        assertTrue(sent.size >= 2 && sent.size == sent.toSet().size)
    }

    @Test
    fun jsReadsDeviceInformationAndCallsJsFunctions() {
        start()
        var info: ReadableMap? = null
        // The assertions follow the call directly, so the promise has to resolve before
        // getDeviceInformation returns; info!! throws otherwise.
        app.module.getDeviceInformation(promise { info = it as ReadableMap })
        assertEquals("Android", info!!.getString("os"))
        assertEquals("35", info!!.getString("os_version"))
        assertEquals("Phone", info!!.getString("device_type"))
        app.module.invokeJSFunction("refreshOffers", promise {})
        // The last call recorded on the catalyst instance has the JS function name as its second
        // element.
        assertEquals("refreshOffers", app.react.catalystInstance.calls.last().second)
    }

    @Test
    fun jsLabelsAView() {
        val activity = start()
        // addLabel takes a view id rather than a view, and the label ends up as that view's tag.
        app.module.addLabel(ExampleActivity.OFFERS_VIEW, "offers_title")
        idleUntil { activity.findViewById<View>(ExampleActivity.OFFERS_VIEW)?.tag == "offers_title" }
    }

    @Test
    fun viewManagersMakeTheSdkViewsAndReportTheirSize() {
        val activity = start()
        identify()
        val themed = ThemedReactContext(app.react, activity)
        val widgets = app.viewManagers.filterIsInstance<NudgeWidgetManager>().single()
        val stories = app.viewManagers.filterIsInstance<NudgeStoryWidgetManager>().single()
        // Ids 11 and 12 are set here because the final wait looks the views up by these ids in
        // nodeSizes.
        val widget = widgets.createViewInstance(themed).apply { id = 11 }
        widgets.setLabel(widget, "rn_banner")
        val tray = stories.createViewInstance(themed).apply { id = 12 }
        stories.setTag(tray, "rn_stories")
        activity.findViewById<ViewGroup>(android.R.id.content)!!.apply { addView(widget); addView(tray) }
        // Right after addView, each view already holds an SDK child carrying the label or tag set
        // through its manager.
        assertTrue(widget.getChildAt(0) is NudgeAppComponent && widget.getChildAt(0)?.tag == "rn_banner")
        assertTrue(tray.getChildAt(0) is NudgeStoryTray && tray.getChildAt(0)?.tag == "rn_stories")
        val sizes = app.react.getNativeModule(UIManagerModule::class.java)!!.nodeSizes
        idleTimedUntil { sizes.containsKey(11) && sizes.containsKey(12) }
    }

    @Test
    fun nudgeReactNativeStartsIdentifiesTracksAndSignsOut() {
        // This is the same flow through NudgeReactNative called from native code. The activity is
        // built but not set on the React context, and the SDK gets the application and a Region
        // value instead of a region string.
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        NudgeReactNative.initialise(app, ExampleApplication.API_KEY, true, Region.IN)
        idleUntil { requests.any { it.startsWith("GET /api/sdk/fetch") } }
        NudgeReactNative.userIdentifier("rn-native-user", properties = hashMapOf("plan" to "pro"))
        idleUntil { repository.userDetails?.uid != null && requests.any { it.startsWith("POST /api/sdk/identify") && "rn-native-user" in it } }
        NudgeReactNative.track("rn_native_event", hashMapOf("n" to 1))
        idleUntil { requests.any { it.startsWith("POST /api/sdk/track") && "rn_native_event" in it } }
        idleUntilQuiet()
        NudgeReactNative.userSignout()
        idleUntil { repository.userDetails == null }
    }

    /** A tooltip step's anchor lives in JS: the SDK asks for it (CAPTURE_COMPONENT) and JS answers with captureComponent. */
    @Test
    fun tooltipAnchorComesFromJsThroughCaptureComponent() {
        start()
        identify("rn-tour")
        app.js.listener = { name, _ ->
            if (name == "CAPTURE_COMPONENT") app.module.captureComponent(jsMap("props" to jsArray(
                jsMap("x" to 0.0, "y" to 60.0, "width" to 200.0, "height" to 20.0))))
        }
        app.module.track("tour_started")
        idleTimedUntil { requests.any { it.startsWith("POST /api/sdk/submit") && "\"OPENED\"" in it && "\"tt1\"" in it } }
        // single() also checks that the SDK asked for the anchor exactly once.
        assertEquals("home_title", emitted("CAPTURE_COMPONENT").single().getString("LABEL"))
        idleUntilQuiet()
        app.module.userSignOut()
        idleUntil { repository.userDetails == null }
    }

    /**
     * An app adds NudgeFragment: it hosts an app component labelled app_component_1, which takes the campaign for
     * that label. (Its size event waits for the campaign's widgets, which the template step keeps from drawing.)
     */
    @Test
    fun nudgeFragmentHostsItsAppComponent() {
        val activity = start()
        identify("rn-fragment")
        val fragment = NudgeFragment()
        // commitNow attaches the fragment before returning, so requireView and the tag lookup work
        // on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val component = fragment.requireView().findViewWithTag<View>("app_component_1") as NudgeAppComponent
        app.module.track("rn_banner_seen")
        // The wait runs until the component holds exactly one child, advancing the clock between
        // checks.
        idleTimedUntil { component.childCount == 1 }
        idleUntilQuiet()
        app.module.userSignOut()
        idleUntil { repository.userDetails == null }
    }
}
