/*
 * Shows a full-screen story viewer built from a JSON string passed in the launching intent, where
 * each entry of the "root" array is a story group and the widgets of its chosen variant become the
 * slides. For each group, every widget is merged with that group's "fwi" entry for the same id and
 * decoded into a Component, and the resulting list drives both the segmented progress bar and
 * loadMedia. Navigation state lives in index1 (the group) and currentSlideIndex (the slide in that
 * group). Taps, flings and progress-bar callbacks change these two values, rebuild slides when the
 * group changes, and call loadMedia to render. Nearly every move sends a one-record response
 * through NudgeCentralRepository, and closing dispatches a NUDGE_SLIDE_DISMISS callback. onCreate
 * must run first because it sets the lateinit fields that every other method reads.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.databinding.ActivityStoryBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.logException
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.SegmentedProgressBar
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.VideoComponent
import com.zenmevan.nudgecorev2.experiences.stories.models.Component
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Implements OnGestureListener so that the activity itself can be handed to GestureDetector.
 * onTouchEvent feeds that detector, which then calls back into onFling and onSingleTapUp below.
 */
class StoryActivity : FragmentActivity(), GestureDetector.OnGestureListener {
    /**
     * Inflated in onCreate before any listener is wired, and every view access in the class goes
     * through it.
     */
    lateinit var binding: ActivityStoryBinding
    /**
     * Position of the current story group, used both in the "root" array of data and in the root
     * tree list. The code assumes the two lists have the same order. It starts from the
     * "storyArrayPosition" extra and moves by one on group changes.
     */
    private var index1 = 0
    /**
     * Index into slides for the slide on screen. It is reset to 0 whenever index1 changes, so
     * entering a group, in either direction, always starts at its first slide.
     */
    private var currentSlideIndex = 0
    /**
     * Components of the current group only. The list is replaced whenever index1 changes, and
     * loadMedia renders slides[currentSlideIndex] from it.
     */
    private lateinit var slides: List<Component>
    /**
     * Replaced by a fresh instance in loadVideoIntoMediaPlayer for each video slide. loadMedia
     * stops and releases the previous instance before the next slide, so the field always points
     * to the most recent one built.
     */
    private lateinit var player: ExoPlayer
    private var swipeUpId = ""
    /**
     * Minimum travel in pixels along the dominant axis before onFling acts. It must be strictly
     * exceeded, together with swipeVelocityThreshold.
     */
    private val swipeThreshold = 100
    /**
     * Minimum fling speed in pixels per second along the same axis. For example, a 200 px drag at
     * 80 px/s is ignored.
     */
    private val swipeVelocityThreshold = 100
    /**
     * Created only when onCreate finds widgets, which is why onTouchEvent checks isInitialized
     * before using it.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * Tree built by ExperienceTreeBuilder from the same JSON. root[index1] supplies the header
     * props, the variant_id and the rootJson that the renderer receives.
     */
    private var root: ArrayList<JSONObject> = ArrayList()
    private lateinit var taskId: String
    /**
     * The parsed intent JSON. data is assigned the same object in onCreate, so the two names are
     * read interchangeably.
     */
    private lateinit var jsonObject: JSONObject
    private lateinit var data: JSONObject
    /**
     * The "fwi" object of the current group, keyed by widget id, whose entries are merged into
     * each widget before decoding. It is recomputed every time index1 changes and is passed to the
     * renderer as its payload. When the entry is missing it becomes an empty object.
     */
    var flatmap = JSONObject()

    /**
     * Registered in onCreate for the local broadcast "timerCompleted" and unregistered in
     * onDestroy. Each such broadcast plays the confetti animation.
     */
    private val confettiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showConfetti(this@StoryActivity)
        }
    }

    /**
     * Unregisters the receiver so that LocalBroadcastManager holds no reference to this activity
     * after it is destroyed. It then releases whichever player instance the field holds.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(confettiReceiver)
        player.release()
        super.onDestroy()
    }

    /**
     * Opens url in a bottom-sheet WebView over the story. Progress and playback are paused first
     * and resumed by the dismiss listener. Any exception during setup is logged rather than
     * thrown.
     */
    private fun onSwipeUp(url: String) {
        binding.animationTint.pauseAnimation()
        player.pause()
        Logger.log("Swipe Up", "Detected")
        try {
            // Create a BottomSheetDialog
            val bottomSheetDialog = BottomSheetDialog(this)

            // Inflate the custom layout for the BottomSheetDialog
            val bottomSheetView = layoutInflater.inflate(R.layout.webview_bottomsheet_view, null)

            // Set the close button functionality
            val btnClose: ImageView = bottomSheetView.findViewById(R.id.btn_close)!!
            btnClose.setOnClickListener {
                bottomSheetDialog.dismiss()
            }

            // Set the height of the BottomSheetDialog
            val screenHeight = resources.displayMetrics.heightPixels
            // Converts 20 dp to pixels. The sheet is that much shorter than the screen and is
            // pushed down by the same amount as a top margin. For example, at density 3.0 on a
            // 2400 px screen: 60 px of margin and a sheet height of 2340.
            val bottomMarginPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            ).toInt()
            val heightWithMargin = screenHeight - bottomMarginPx

            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                heightWithMargin
            )
            layoutParams.setMargins(0, bottomMarginPx, 0, 0)
            bottomSheetView.layoutParams = layoutParams

            // Set the content view of the BottomSheetDialog
            bottomSheetDialog.setContentView(bottomSheetView)

            // Show the BottomSheetDialog
            bottomSheetDialog.show()

            // Find the WebView inside the BottomSheetDialog and load the URL
            val webView = bottomSheetView.findViewById<WebView>(R.id.webview_bottom_sheet)!!
            webView.settings.javaScriptEnabled = true
            webView.settings.builtInZoomControls = false
            webView.webViewClient = WebViewClient()
            webView.loadUrl(url)

            // Setup gesture detector for swipe down to close
            val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    // Closes on a downward fling faster than 500 px/s, but only when the page
                    // cannot scroll further up. A downward fling on a scrolled page is left to the
                    // WebView.
                    if (velocityY > 500 && !webView.canScrollVertically(-1)) {
                        bottomSheetDialog.dismiss()
                        return true
                    }
                    return false
                }
            })

            // Returning false lets the WebView still handle its own scrolling and taps. The
            // detector here only observes the events.
            webView.setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                false
            }

            // Handle BottomSheetDialog dismiss
            bottomSheetDialog.setOnDismissListener {
                binding.animationTint.resumeAnimation()
                player.play()
            }

        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder("Unable to open Drawer: ERROR "), "")
        }
    }

    /**
     * Acts on a click coming from rendered UI, choosing a branch by comparing mode with the
     * CLICK_TYPE value strings. When closeRoot is true, onBackPressed runs first and the mode
     * branch still runs afterwards. Several parameters are only forwarded, and only in the ROOT
     * case.
     */
    fun clickEvaluter(target: String,
                      mode: String,
                      event: String,
                      rewards: JSONArray?,
                      taskDetails: JSONObject?,
                      eventProperty: HashMap<String, Any>?,
                      userDetails: UserDetails,
                      destinationRoot: String?,
                      taskStatus: JSONObject?, closeRoot: Boolean?) {
        // Only an explicit true closes; null and false skip this step.
        if (closeRoot == true) {
            try {
                onBackPressed()
            } catch (e: Exception) {
                logException(
                    e,
                    "Error"
                )
            }

        }

        // There is no else branch, so a mode matching no CLICK_TYPE value does nothing beyond the
        // optional close above.
        when (mode) {
            // DEEPLINK and EXTERNAL pause the progress bar and video, then differ only in the mode
            // string passed to NavigationUtils.openUrl.
            CLICK_TYPE.DEEPLINK.value -> {
                // 1. pause the progress bar
                binding.animationTint.pauseAnimation()
                // 2 .pause exoplayer
                player.pause()
                // 3 .open link as deeplink
                NavigationUtils.openUrl(target, mode)
            }

            CLICK_TYPE.EXTERNAL.value -> {
                // 1. pause the progress bar
                binding.animationTint.pauseAnimation()
                // 2 .pause exoplayer
                player.pause()
                // 3 .open link as external
                NavigationUtils.openUrl(target, mode)
            }

            CLICK_TYPE.ROOT.value -> {
                // Splits the target into a root name and query pairs. For example,
                // "home?tab=2&ref=story" gives root "home" and params {tab=2, ref="story"}. Only
                // the text after the first "?" is used, no decoding is applied, and a pair such as
                // "flag" or "a=b=c" is skipped because it does not split into exactly two parts.
                val targetRootnQueryParams = target.split("?")
                val targetRoot = targetRootnQueryParams[0]
                val queryParams = HashMap<String, Any>()
                if (targetRootnQueryParams.size > 1) {
                    val queryString = targetRootnQueryParams[1]
                    val queryParamsList = queryString.split("&")

                    for (param in queryParamsList) {
                        val keyValue = param.split("=")
                        if (keyValue.size == 2) {
                            val queryKey = keyValue[0]
                            val queryValue = keyValue[1]
                            // A value that parses as an Int is stored as an Int ("007" becomes 7).
                            // A value that does not parse, such as "3000000000" or "abc", stays a
                            // String.
                            val finalValue: Any  = queryValue.toIntOrNull() ?: queryValue
                            queryParams[queryKey] = finalValue
                        }
                    }
                }

                // root navigation
                if (NudgeCentralRepository.requireInstance().userDetails != null) {
                    NavigationUtils.dispatchInternalTrack(
                        taskDetails,
                        event,
                        rewards,
                        taskStatus,
                        eventProperty,
                        userDetails,
                        targetRoot,
                        queryParams
                    )
                }
            }

            // For EVENT, the target string itself is what gets tracked.
            CLICK_TYPE.EVENT.value -> {
                // submit report as an event
                NavigationUtils.trackEvent(target)
            }

            CLICK_TYPE.CLOSE.value -> {
                onBackPressed()
            }
        }
    }

    /**
     * Every close path ends here: the close button, CLOSE clicks, closeRoot, running past the last
     * group and swiping past either end. It dispatches NUDGE_SLIDE_DISMISS for the current group,
     * lets the superclass finish the activity, and then stops and releases the player.
     */
    override fun onBackPressed() {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The running-task list is used only for the log lines that follow and does not affect
        // dismissal.
        val runningTasks = activityManager.getRunningTasks(10) // List of tasks
        for (task in runningTasks) {
            Logger.log(
                "ActivityStack",
                StringBuilder("Task ID: ").append(task.id)
                    .append(", Task Description: ").append(task.description).toString()
            )
        }
        val payload = HashMap<String, Any>()
        payload["CAMPAIGN_ID"] = taskId
        // Calling toString on a nullable value yields "null" when "vars" or "s_title" is missing.
        // DISPLAY_ID and DISPLAY_NAME below fall back to "" instead.
        payload["CAMPAIGN_NAME"] = JsonUtils.getObject("vars", data)
            ?.let { JsonUtils.getString("s_title", it) }.toString()
        // DISPLAY_ID and DISPLAY_NAME describe the group at index1, so after a group change they
        // name the group being closed rather than the one first opened.
        payload["DISPLAY_ID"] = ((JsonUtils.getArray("root", data)
            ?.let { JsonUtils.getObjectAt(it, index1) }
            ?.let { JsonUtils.getString("id", it) }) ?: "")
        payload["DISPLAY_NAME"] = ((JsonUtils.getArray("root", data)
            ?.let { JsonUtils.getObjectAt(it, index1) }
            ?.let { JsonUtils.getString("name", it) }) ?: "")
        payload["DISPLAY_TYPE"] = "FULLSCREEN"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(NCM.NUDGE_SLIDE_DISMISS.name, payload)
        )
        // The player is stopped and released after the superclass call. onDestroy releases it once
        // more later.
        super.onBackPressed()
        player.stop()
        player.release()
    }

    /**
     * Reads three intent extras, builds the tree, inflates the layout and registers the confetti
     * receiver. It then decodes the starting group, positions the progress bar on the requested
     * slide, loads it and wires all navigation listeners. If "root" is absent or the group has no
     * widgets, it only logs at the end: no listeners are attached and gestureDetector stays
     * uninitialized.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Of the two consecutive setTheme calls, the second replaces the first.
        setTheme(android.R.style.Theme_NoTitleBar)
        setTheme(android.R.style.Theme_Material_NoActionBar)
        Logger.log("oNcREATE", "CALLED $currentSlideIndex $index1")
        // Created up front so that onDestroy, onBackPressed and loadMedia always have an instance
        // to stop and release, even when no video slide is ever shown.
        player = ExoPlayer.Builder(this).build()
        // A missing extra becomes "{}", which has no "root" array and so leads to the early-exit
        // log at the end of this method.
        jsonObject = JSONObject(this.intent.getStringExtra("completeJSON") ?: "{}")
        index1 = intent.getIntExtra("storyArrayPosition", 0)
        val slideArrayPosition = intent.getIntExtra("slideArrayPosition", 0)
        Logger.log("position story", index1.toString())

        data = jsonObject
        // Built from the same JSON as data. Later reads of root[index1] rely on it having one node
        // per "root" entry, in the same order.
        root = ExperienceTreeBuilder.buildTree(jsonObject, null, null, null)
        flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
            ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
        // Falls back to "". This value becomes CAMPAIGN_ID and the task key for every
        // submitResponse call.
        taskId = JsonUtils.getString("id", data) ?: ""

        binding = ActivityStoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val localBroadcastManager = LocalBroadcastManager.getInstance(this)
        // Registered before any slide renders, so a "timerCompleted" broadcast raised during the
        // first render already finds the receiver.
        localBroadcastManager.registerReceiver(
            confettiReceiver,
            IntentFilter("timerCompleted")
        )
        // The group's "variant_index" picks which entry of its "variants" array is shown, with a
        // default of 0. Each group change recomputes it from the new group.
        val variantIndex = JsonUtils.getArray("root", data)
            ?.let { JsonUtils.getObjectAt(it, index1) }
            ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0
        Logger.log("Story Activity", data.toString())
        if (JsonUtils.getArray("root", data) != null) {
            val widgets = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                ?.let { JsonUtils.getArray("variants", it) }
                ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                ?.let { JsonUtils.getArray("widgets", it) }

            // Requiring at least one widget guarantees that slides is non-empty, which
            // slides[currentSlideIndex] below depends on.
            if (widgets != null && widgets.length() > 0) {
                val widgetsArray = JsonUtils.getArray("root", data)
                    ?.let { JsonUtils.getObjectAt(it, index1) }
                    ?.let { JsonUtils.getArray("variants", it) }
                    ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                    ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                val componentList = mutableListOf<Component>()

                for (i in 0 until widgetsArray.length()) {
                    val widget = JsonUtils.getObjectAt(widgetsArray, i)
                    if (widget != null) {
                        // A widget without an id is looked up under "-1". A missing fwi entry
                        // yields an empty object, so mergeVariant then has only the widget's own
                        // fields to work with.
                        val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                        val widgetFromMap = JsonUtils.getObject(widgetId, flatmap)
                            ?: JSONObject()

                        // The widget from the variant goes in as json2 and the group's fwi entry
                        // for the same id as json1. The merged JSON is what Gson decodes into the
                        // Component.
                        val updatedWidget = JsonKeyMapper.mergeVariant(
                            json2 = widget,
                            json1 = widgetFromMap,
                        )

                        Logger.log("UpdatedJSonObject", updatedWidget.toString())
                        Logger.log(
                            "UpdatedJSonObject1",
                            "${JsonUtils.getObject(widgetId, flatmap)}"
                        )

                        // Goes through the string form so that Gson maps the merged org.json
                        // object onto Component. Fields absent from the JSON keep whatever Gson
                        // leaves them.
                        val componentWidget =
                            Gson().fromJson(updatedWidget.toString(), Component::class.java)
                        componentList.add(componentWidget)
                    }
                }
                slides = componentList
                // The activity serves as both the context and the listener.
                gestureDetector = GestureDetector(this)
                // Must follow the slides assignment, because segment count and durations are
                // derived from slides.
                setupProgressBar()
                Logger.log("Called Loading Image", "Here 0")
                Logger.log("TargetSlideIndex", slideArrayPosition.toString())
                // The "slideArrayPosition" extra is compared with slide ids as text and is not
                // used as a list index. For example, extra 42 selects the slide whose id is "42".
                // With no match, currentSlideIndex stays 0.
                val nextPointer = slides.size
                for (slide in 0 until nextPointer) {
                    if (slides[slide].id == slideArrayPosition.toString()) {
                        currentSlideIndex = slide
                        break
                    }
                }

                // Moves the bar forward once per skipped slide so that earlier segments show as
                // done. For example, starting on slide 2 calls nextSegment twice.
                for (i in 0 until currentSlideIndex) {
                    binding.animationTint.nextSegment()
                }
                loadMedia(slides[currentSlideIndex])

                // Stops and releases the player, reports DISMISSED for the visible widget, then
                // closes. onBackPressed is called right after submitResponse returns, so closing
                // never waits for the result.
                binding.closeButton.setOnClickListener {
                    player.stop()
                    player.release()
                    // Every response is a one-element JSONArray holding root_id, variant_id,
                    // widget_id, answers and action. The List branch applies only to List values.
                    // The empty JSONArray used for answers is not a List and is put as it is.
                    val payload = JSONArray()
                    val selectedResponse = HashMap<String, Any?>()

                    val emptyArray = JSONArray()
                    selectedResponse["root_id"] =
                        JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                            ?.let { JsonUtils.getString("id", it) } ?: ""
                    // variant_id is read from the tree node rather than from data, and falls back
                    // to -1 when it is absent.
                    selectedResponse["variant_id"] = root[index1].let {
                        JsonUtils.getInt("variant_id", it)
                    }?.toInt() ?: -1
                    selectedResponse["widget_id"] = slides[currentSlideIndex].id
                    selectedResponse["answers"] = emptyArray
                    selectedResponse["action"] = "DISMISSED"
                    val jsonPayload = JSONObject()
                    selectedResponse.forEach { (key, value) ->
                        when (value) {
                            is List<*> -> {
                                jsonPayload.put(key, JSONArray(value))

                            }

                            else -> jsonPayload.put(key, value)
                        }

                    }
                    payload.put(jsonPayload)
                    val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                    nudgeCentralRepository.submitResponse(taskId, payload, object : ResponseHandler {
                        override fun onSuccess(rewards: Response?) {
                            Logger.log("", "Story Dismissed Submitted")
                        }

                        // Failures are ignored. No retry is made and nothing is shown to the user.
                        override fun onFailure(error: String) {
                        }
                    })
                    onBackPressed()
                }

                // Fires once every segment of the group has run out. It moves to slide 0 of the
                // next group, or closes the story when there is none.
                binding.animationTint.setOnProgressAnimationEndListener(object :
                        SegmentedProgressBar.OnProgressAnimationEndListener {
                        override fun onProgressAnimationEnd() {
                            Logger.log("AnimationEnd1", "parent else")
                            // index1 is incremented before the bounds test below, so on the last
                            // group it ends one past the end and the else branch closes the story.
                            index1++
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                            val variantIndex = JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0
                            // For example, with 3 groups, index1 of 1 or 2 passes this check and 3
                            // does not.
                            if (index1 < (JsonUtils.getArray("root", data)?.length() ?: 0)) {
                                flatmap = JsonUtils.getArray("root", data)
                                    ?.let { JsonUtils.getObjectAt(it, index1) }
                                    ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                                Logger.log("AnimationEnd1", "child if")
                                currentSlideIndex = 0
                                val widgetsArray = JsonUtils.getArray("root", data)
                                    ?.let { JsonUtils.getObjectAt(it, index1) }
                                    ?.let { JsonUtils.getArray("variants", it) }
                                    ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                    ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                                val componentList = mutableListOf<Component>()

                                for (i in 0 until widgetsArray.length()) {
                                    val widget = JsonUtils.getObjectAt(widgetsArray, i)
                                    if (widget != null) {
                                        val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                                        val widgetFromMap = JsonUtils.getObject(widgetId, flatmap) ?: JSONObject()

                                        val updatedWidget = JsonKeyMapper.mergeVariant(
                                            json2 = widget,
                                            json1 = widgetFromMap,
                                        )

                                        val componentWidget = Gson().fromJson(updatedWidget.toString(), Component::class.java)
                                        componentList.add(componentWidget)
                                    }
                                }

                                slides = componentList
                                // Animates the story container in from the right edge to signal
                                // moving forward.
                                slideInFromRight(binding.flStory)
                                // The old segments are cleared first so that setupProgressBar can
                                // size the bar for the new group's slide count.
                                binding.animationTint.resetSegments()
                                Logger.log("AnimationEnd1", "child else")
                                Logger.log("Called Loading Image", "Here 1")
                                setupProgressBar()
                                loadMedia(slides[currentSlideIndex])
                            } else {
                                Logger.log("AnimationEnd1", "child else")
                                try {
                                    onBackPressed()
                                } catch (e: Exception) {
                                    Logger.log("Exception", "${e.message}")
                                }
                            }
                        }
                    })

                // Called as each segment finishes. It advances one slide whenever the reported
                // segment number differs from slides.size; the value equal to slides.size is left
                // without a slide change here.
                binding.animationTint.setOnSegmentAnimationEndListener(object :
                        SegmentedProgressBar.OnSegmentAnimationEndListener {
                        override fun onSegmentAnimationEnd(currentSegment: Int) {
                            if (currentSegment != slides.size) {
                                Logger.log("AnimationEnd", "parent if")
                                currentSlideIndex++
                                Logger.log("Called Loading Image", "Here 2")
                                loadMedia(slides[currentSlideIndex])
                            }
                        }
                    })

                // Reports TAP_RIGHT, then moves forward: to the next slide in the group, to slide
                // 0 of the next group, or closes after the last slide of the last group.
                binding.tapRight.setOnClickListener {
                    val payload = JSONArray()
                    val selectedResponse = HashMap<String, Any?>()

                    val emptyArray = JSONArray()
                    selectedResponse["root_id"] =
                        JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                            ?.let { JsonUtils.getString("id", it) } ?: ""
                    selectedResponse["variant_id"] = root[index1].let {
                        JsonUtils.getInt("variant_id", it)
                    }?.toInt() ?: -1
                    selectedResponse["widget_id"] = slides[currentSlideIndex].id
                    selectedResponse["answers"] = emptyArray
                    selectedResponse["action"] = "TAP_RIGHT"
                    val jsonPayload = JSONObject()
                    selectedResponse.forEach { (key, value) ->
                        when (value) {
                            is List<*> -> {
                                jsonPayload.put(key, JSONArray(value))

                            }

                            else -> jsonPayload.put(key, value)
                        }

                    }
                    payload.put(jsonPayload)
                    val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                    nudgeCentralRepository.submitResponse(taskId, payload, object : ResponseHandler {
                        override fun onSuccess(rewards: Response?) {
                            Logger.log("", "Story TAP_RIGHT Submitted")
                        }

                        override fun onFailure(error: String) {
                        }
                    })
                    // For example, with 3 slides, index 1 becomes 2 and the bar steps once. At
                    // index 2 the group is finished and control falls to the else branch.
                    if (currentSlideIndex < (slides.size - 1)) {
                        Logger.log("Index", "$currentSlideIndex , $index1")
                        currentSlideIndex++
                        binding.animationTint.nextSegment()
                        Logger.log("Called Loading Image", "Here 3")
                        loadMedia(slides[currentSlideIndex])

                    } else {
                        // Closes when this is the last group. An empty or missing root array gives
                        // a length of 0, so 0 - 1 = -1 and any index1 also closes.
                        if (index1 >= (JsonUtils.getArray("root", data)?.length() ?: 0) - 1) {
                            onBackPressed()
                        } else {
                            slideInFromRight(binding.flStory)
                            index1++
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                            currentSlideIndex = 0
                            val variantIndex =
                                JsonUtils.getArray("root", data)?.let {
                                    JsonUtils.getObjectAt(
                                        it,
                                        index1
                                    )
                                }
                                    ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0

                            val widgetsArray = JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getArray("variants", it) }
                                ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                            val componentList = mutableListOf<Component>()

                            for (i in 0 until widgetsArray.length()) {
                                val widget = JsonUtils.getObjectAt(widgetsArray, i)
                                if (widget != null) {
                                    val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                                    val widgetFromMap = JsonUtils.getObject(widgetId, flatmap) ?: JSONObject()

                                    val updatedWidget = JsonKeyMapper.mergeVariant(
                                        json2 = widget,
                                        json1 = widgetFromMap,
                                    )

                                    val componentWidget = Gson().fromJson(updatedWidget.toString(), Component::class.java)
                                    componentList.add(componentWidget)
                                }
                            }

                            slides = componentList
                            gestureDetector = GestureDetector(this)
                            binding.animationTint.resetSegments()

                            // Durations come from segmentDurationFor with a 15 s fallback, and
                            // asset URLs are logged. Unlike setupProgressBar, this path does not
                            // call resetProgress.
                            val durationList = slides.map { segmentDurationFor(it, 15000L, true) }
                            if (slides.isNotEmpty()) {
                                binding.animationTint.setSegmentCount(slides.size)
                                binding.animationTint.setAnimationDurations(durationList.toTypedArray())
                            }

                            Logger.log("Index SwipeR", "$currentSlideIndex , $index1")
                            Logger.log("Called Loading Image", "Here 6")
                            loadMedia(slides[currentSlideIndex])
                        }
                    }
                }

                // Reports TAP_LEFT, then moves back one slide, or to slide 0 (not the last slide)
                // of the previous group. On the first slide of the first group, only the report is
                // sent.
                binding.tapLeft.setOnClickListener {
                    // previous slide
                    val payload = JSONArray()
                    val selectedResponse = HashMap<String, Any?>()

                    val emptyArray = JSONArray()
                    selectedResponse["root_id"] =
                        JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                            ?.let { JsonUtils.getString("id", it) } ?: ""
                    selectedResponse["variant_id"] = root[index1].let {
                        JsonUtils.getInt("variant_id", it)
                    }?.toInt() ?: -1
                    selectedResponse["widget_id"] = slides[currentSlideIndex].id
                    selectedResponse["answers"] = emptyArray
                    selectedResponse["action"] = "TAP_LEFT"
                    val jsonPayload = JSONObject()
                    selectedResponse.forEach { (key, value) ->
                        when (value) {
                            is List<*> -> {
                                jsonPayload.put(key, JSONArray(value))

                            }

                            else -> jsonPayload.put(key, value)
                        }

                    }
                    payload.put(jsonPayload)
                    val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                    nudgeCentralRepository.submitResponse(taskId, payload, object : ResponseHandler {
                        override fun onSuccess(rewards: Response?) {
                            Logger.log("", "Story TAP_LEFT Submitted")
                        }

                        override fun onFailure(error: String) {
                        }
                    })
                    // Stepping back within a group moves the bar back one segment before
                    // reloading.
                    if (currentSlideIndex > 0) {
                        currentSlideIndex--
                        binding.animationTint.previousSegment()
                        Logger.log("Called Loading Image", "Here 4")
                        loadMedia(slides[currentSlideIndex])
                    } else {
                        Logger.log("StoryReport", "Previous Called")
                        // At index1 0 there is no earlier group, so nothing changes besides the
                        // report already sent.
                        if (index1 > 0) {
                            slideInFromLeft(binding.flStory)
                            index1--
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                            currentSlideIndex = 0
                            val variantIndex =
                                JsonUtils.getArray("root", data)?.let {
                                    JsonUtils.getObjectAt(
                                        it,
                                        index1
                                    )
                                }
                                    ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0

                            val widgetsArray = JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getArray("variants", it) }
                                ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                            val componentList = mutableListOf<Component>()

                            for (i in 0 until widgetsArray.length()) {
                                val widget = JsonUtils.getObjectAt(widgetsArray, i)
                                if (widget != null) {
                                    val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                                    val widgetFromMap = JsonUtils.getObject(widgetId, flatmap) ?: JSONObject()

                                    val updatedWidget = JsonKeyMapper.mergeVariant(
                                        json2 = widget,
                                        json1 = widgetFromMap,
                                    )

                                    val componentWidget = Gson().fromJson(updatedWidget.toString(), Component::class.java)
                                    componentList.add(componentWidget)
                                }
                            }

                            slides = componentList
                            gestureDetector = GestureDetector(this)
                            binding.animationTint.resetSegments()

                            // Same duration rules as the forward path, except that asset URLs are
                            // not logged.
                            val durationList = slides.map { segmentDurationFor(it, 15000L, false) }
                            if (slides.isNotEmpty()) {
                                binding.animationTint.setSegmentCount(slides.size)
                                binding.animationTint.setAnimationDurations(durationList.toTypedArray())
                            }

                            Logger.log("Index SwipeR", "$currentSlideIndex , $index1")
                            Logger.log("Called Loading Image", "Here 5")
                            loadMedia(slides[currentSlideIndex])
                        }
                    }
                }
                return
            }
        }
        Logger.log("StoryActivity", "Data or widgets are not initialized correctly")
    }

    /**
     * Renders the current slide. It refreshes flatmap, clears the page container, fills the header
     * from root[index1].props and renders the slide's widgets with click handlers. It then shows
     * the image or video background, dispatches NUDGE_SLIDE_OPEN and reports OPENED. Any exception
     * is logged under "Story1", and the remaining steps are skipped.
     */
    private fun loadMedia(slide: Component) {
        try {
            Logger.log("LoadingData", slide.toString())
            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
            // Clears the previous slide's rendered widgets so that they do not stack under the new
            // ones.
            binding.flPageBuilder.removeAllViews()
            // 1. Load the root's asset image
            val rootImage =
                root.get(index1).let {
                    JsonUtils.getObject("props", it)
                        ?.let { props -> JsonUtils.getString("asset", props) }
                } ?: ""


            Glide.with(this).load(AssetUrlResolver.resolveAssetUrl(rootImage)).into(binding.imageView)
            Logger.log("LoadingData", "2")

            // 2.extract title and subtitle
            binding.rapperTitle.text =
                root.get(index1).let {
                    JsonUtils.getObject("props", it)
                        ?.let { props -> JsonUtils.getString("title", props) }
                } ?: ""
            binding.rapperName.text =
                root.get(index1).let {
                    JsonUtils.getObject("props", it)
                        ?.let { props -> JsonUtils.getString("subTitle", props) }
                } ?: ""

            // The widgets rendered come from slides[currentSlideIndex], while the slide parameter
            // supplies only the background asset further down. Every caller passes
            // slides[currentSlideIndex], so the two agree.
            val jsonString = Gson().toJson(slides[currentSlideIndex])

            Logger.log("LoadingData", jsonString.toString())

            // Scale factors are refreshed before rendering, but only when an application context
            // is present.
            NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(context = it) }

            // As in onBackPressed, toString turns a missing id or s_title into "null".
            val campaignId = JsonUtils.getString("id", jsonObject).toString()
            val campaignName = JsonUtils.getObject("vars", jsonObject)
                ?.let { JsonUtils.getString("s_title", it) }.toString()
            val rootId = JsonUtils.getString("id", root[index1]).toString()
            val rootName = JsonUtils.getString("name", root[index1]).toString()

            KinesysUiBuilder().render(
                uiComponents = jsonString,
                context = this,
                containerView = binding.flPageBuilder,
                buttonClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->

                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                textClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->
                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                imageClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->
                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                containerClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->
                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                timerClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->
                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                swipeClickHandler = { id: String, clickType: String, target: String, wtype: Int, closeRoot: Boolean? ->
                    val userDetails = NudgeCentralRepository.requireInstance().userDetails
                    userDetails?.let {
                        clickEvaluter(
                            target,
                            clickType,
                            "CTA_CLICKED",
                            null,
                            null,
                            null,
                            it,
                            null,
                            null,
                            closeRoot
                        )
                    }
                    ctaClick(id, wtype, clickType, target)
                },
                _rootId = rootId,
                _rootName = rootName,
                _taskId = campaignId,
                _taskName = campaignName,
                payload = flatmap,
                rootJson = root.get(index1)
            )

            // Releases the previous slide's player before the background changes. A video slide
            // gets a fresh player from loadVideoIntoMediaPlayer, while an image slide leaves the
            // released instance in the field.
            player.stop()
            player.release()

            binding.widgetsCopy.text = ""
            Logger.log("SLIDE URL", slide.props.asset)
            // 3. Dynamic Load Image
            binding.slide.visibility = View.INVISIBLE
            // Looks up the asset path before any "?" in the repository and prefers its "f" field.
            // For example, "media/a.mp4?v=2" is looked up as "media/a.mp4", and the original asset
            // is used when there is no record or no "f".
            val localurl =
                NudgeCentralRepository.requireInstance()
                    .getAsset(slide.props.asset.substringBefore("?"))?.let { JsonUtils.getString("f", it) }
            localurl?.let { Logger.log("NewUrl", it) }
            var updatedUrlAsset = localurl ?: slide.props.asset
            updatedUrlAsset = AssetUrlResolver.resolveAssetUrl(updatedUrlAsset)
            // A GIF always resolves from the original asset, ignoring any repository record.
            if (slide.props.asset.contains(".gif")) {
                updatedUrlAsset = AssetUrlResolver.resolveAssetUrl(slide.props.asset)
            }
            // The choice between image and video rests only on isImage's extension match against
            // the resolved URL.
            if (isImage(updatedUrlAsset)) {
                binding.imageSlide.visibility = View.VISIBLE
                binding.videoPlayer.visibility = View.GONE
                binding.imageSlide.scaleType =
                        if (slide.props.objectFit == "cover") {
                            ImageView.ScaleType.CENTER_CROP
                        } else {
                            ImageView.ScaleType.FIT_CENTER
                        }
                // Glide refuses to start a load for an activity that is already destroyed. The
                // coroutine switches straight to Main, so the load is simply posted to the main
                // thread.
                if (!isFinishing && !isDestroyed) {
                    CoroutineScope(Dispatchers.IO).launch {
                        withContext(Dispatchers.Main) {
                            Glide.with(this@StoryActivity).load(updatedUrlAsset).into(binding.imageSlide)
                        }
                    }
                }
            } else {
                // There is no else branch, so a resize mode set to FILL by an earlier "cover"
                // video stays for later videos.
                if (slide.props.objectFit == "cover") {
                    binding.videoPlayer.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
                binding.videoPlayer.useController = false
                binding.videoPlayer.visibility = View.VISIBLE
                binding.imageSlide.visibility = View.GONE
                if (!isFinishing && !isDestroyed) {
                    loadVideoIntoMediaPlayer(updatedUrlAsset)
                }
            }

            // Same fields as the dismiss payload in onBackPressed, sent here as NUDGE_SLIDE_OPEN
            // each time a slide loads.
            var payloadnew = HashMap<String, Any>()
            payloadnew["CAMPAIGN_ID"] = taskId
            payloadnew["CAMPAIGN_NAME"] = JsonUtils.getObject("vars", data)
                ?.let { JsonUtils.getString("s_title", it) }.toString()
            payloadnew["DISPLAY_ID"] = ((JsonUtils.getArray("root", data)
                ?.let { JsonUtils.getObjectAt(it, index1) }
                ?.let { JsonUtils.getString("id", it) }) ?: "")
            payloadnew["DISPLAY_NAME"] = ((JsonUtils.getArray("root", data)
                ?.let { JsonUtils.getObjectAt(it, index1) }
                ?.let { JsonUtils.getString("name", it) }) ?: "")
            payloadnew["DISPLAY_TYPE"] = "FULLSCREEN"
            NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(NCM.NUDGE_SLIDE_OPEN.name, payloadnew)
            )

            // Reports OPENED for the widget now on screen. Both callbacks are empty, so the
            // outcome is not observed.
            val payload1 = JSONArray()
            val selectedResponse = HashMap<String, Any?>()

            val emptyArray = JSONArray()
            selectedResponse["root_id"] =
                JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                    ?.let { JsonUtils.getString("id", it) } ?: ""
            selectedResponse["variant_id"] = root[index1].let {
                JsonUtils.getInt("variant_id", it)
            }?.toInt() ?: -1
            selectedResponse["widget_id"] = slides[currentSlideIndex].id
            selectedResponse["answers"] = emptyArray
            selectedResponse["action"] = "OPENED"
            val payloadRep = JSONObject()
            selectedResponse.forEach { (key, value) ->
                when (value) {
                    is List<*> -> {
                        payloadRep.put(key, JSONArray(value))

                    }

                    else -> payloadRep.put(key, value)
                }

            }
            payload1.put(payloadRep)
            val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
            nudgeCentralRepository.submitResponse(taskId, payload1, object: ResponseHandler {
                override fun onSuccess(rewards: Response?) {
                }

                override fun onFailure(error: String) {
                }

            })

        } catch (exception: Exception) {
            logException(exception, "Story1")
        }
    }

    // Segment duration: 15s for images, the asset's duration for videos, missingDuration otherwise
    private fun segmentDurationFor(component: Component, missingDuration: Long, logAssetUrl: Boolean): Long {
        val baseUrl = NudgeSessionData.baseAssetUrl
        val defaultDuration = 15000L
        return when {
            isImage(baseUrl + component.props.asset) -> defaultDuration
            else -> {
                if (logAssetUrl) {
                    Logger.log("", baseUrl + component.props.asset)
                }
                val asset = component.props.asset
                val updatedAssetUrl = asset.substringBefore("?")
                val updatedAssetObj =
                    NudgeCentralRepository.requireInstance().getAsset(updatedAssetUrl)
                if (updatedAssetObj != null) {
                    Logger.log("Updated Assets1", updatedAssetObj.toString())
                    Logger.log(
                        "Updated Assets",
                        "${JsonUtils.getString("f", updatedAssetObj)}"
                    )
                    if (JsonUtils.getString("t", updatedAssetObj) == "vid") {
                        JsonUtils.getInt("d", updatedAssetObj)?.let { it * 1000 }!!.toLong()
                    } else {
                        missingDuration
                    }
                } else {
                    missingDuration
                }
            }
        }
    }

// OnGesture Listener
    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    /**
     * The axis with the larger travel decides the gesture. A rightward fling (positive dx) goes to
     * the previous group or closes at the first group. A leftward fling goes to the next group or
     * closes at the last group. An upward fling broadcasts "swipedUp". Horizontal reports use the
     * labels in the code: positive dx is recorded as "SWIPE_LEFT" and negative as "SWIPE_RIGHT".
     * The method always returns true, and exceptions are only printed.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        try {
            Logger.log("oNcREATEb1", "On Fling $currentSlideIndex $index1")
            // A null start event makes !! throw, which the catch below absorbs.
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            // This Condition is for Horizontal movement of slides
            if (abs(diffX) > abs(diffY)) {
                // For example, dx = -200 with dy = 40 and vx = -900 is horizontal and passes both
                // thresholds, so it moves to the next group.
                if (abs(diffX) > swipeThreshold && abs(velocityX) > swipeVelocityThreshold) {
                    if (diffX > 0) {
                        // If swiped right
                        val payload = JSONArray()
                        val selectedResponse = HashMap<String, Any?>()

                        val emptyArray = JSONArray()
                        selectedResponse["root_id"] =
                            JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getString("id", it) } ?: ""
                        selectedResponse["variant_id"] = root[index1].let {
                            JsonUtils.getInt("variant_id", it)
                        }?.toInt() ?: -1
                        selectedResponse["widget_id"] = slides[currentSlideIndex].id
                        selectedResponse["answers"] = emptyArray
                        selectedResponse["action"] = "SWIPE_LEFT"
                        val jsonPayload = JSONObject()
                        selectedResponse.forEach { (key, value) ->
                            when (value) {
                                is List<*> -> {
                                    jsonPayload.put(key, JSONArray(value))

                                }

                                else -> jsonPayload.put(key, value)
                            }

                        }
                        payload.put(jsonPayload)
                        val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                        nudgeCentralRepository.submitResponse(
                            taskId,
                            payload,
                            object : ResponseHandler {
                                override fun onSuccess(rewards: Response?) {
                                    Logger.log("", "Story Swipe Left Submitted")
                                }

                                override fun onFailure(error: String) {
                                }
                            })
                        // A group change always lands on slide 0 of the new group, never on the
                        // slide last viewed there.
                        if (index1 > 0) {
                            slideInFromLeft(binding.flStory)
                            index1--
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                            currentSlideIndex = 0
                            val variantIndex =
                                JsonUtils.getArray("root", data)?.let {
                                    JsonUtils.getObjectAt(
                                        it,
                                        index1
                                    )
                                }
                                    ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0

                            val widgetsArray = JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getArray("variants", it) }
                                ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                            val componentList = mutableListOf<Component>()

                            for (i in 0 until widgetsArray.length()) {
                                val widget = JsonUtils.getObjectAt(widgetsArray, i)
                                if (widget != null) {
                                    val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                                    val widgetFromMap = JsonUtils.getObject(widgetId, flatmap) ?: JSONObject()

                                    val updatedWidget = JsonKeyMapper.mergeVariant(
                                        json2 = widget,
                                        json1 = widgetFromMap,
                                    )

                                    val componentWidget = Gson().fromJson(updatedWidget.toString(), Component::class.java)
                                    componentList.add(componentWidget)
                                }
                            }

                            slides = componentList
                            gestureDetector = GestureDetector(this)
                            binding.animationTint.resetSegments()
                            val durationList = slides.map { segmentDurationFor(it, 15000L, false) }
                            if (slides.isNotEmpty()) {
                                binding.animationTint.setSegmentCount(slides.size)
                                binding.animationTint.setAnimationDurations(durationList.toTypedArray())
                            }

                            Logger.log("Index SwipeR", "$currentSlideIndex , $index1")
                            Logger.log("Called Loading Image", "Here 5")
                            loadMedia(slides[currentSlideIndex])
                        } else {
                            // Flinging right from the first group closes the story instead of
                            // staying put.
                            onBackPressed()
                        }
                    } else {
                        val payload = JSONArray()
                        val selectedResponse = HashMap<String, Any?>()

                        val emptyArray = JSONArray()
                        selectedResponse["root_id"] =
                            JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getString("id", it) } ?: ""
                        selectedResponse["variant_id"] = root[index1].let {
                            JsonUtils.getInt("variant_id", it)
                        }?.toInt() ?: -1
                        selectedResponse["widget_id"] = slides[currentSlideIndex].id
                        selectedResponse["answers"] = emptyArray
                        selectedResponse["action"] = "SWIPE_RIGHT"
                        val jsonPayload = JSONObject()
                        selectedResponse.forEach { (key, value) ->
                            when (value) {
                                is List<*> -> {
                                    jsonPayload.put(key, JSONArray(value))

                                }

                                else -> jsonPayload.put(key, value)
                            }

                        }
                        payload.put(jsonPayload)
                        val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
                        nudgeCentralRepository.submitResponse(
                            taskId,
                            payload,
                            object : ResponseHandler {
                                override fun onSuccess(rewards: Response?) {
                                    Logger.log("", "Story Swipe Right Submitted")
                                }

                                override fun onFailure(error: String) {
                                }
                            })
                        Logger.log("Index SwipeR", "${index1} ${JsonUtils.getArray("root", data)?.length() ?: 0}")
                        // For example, with 4 groups, index1 of 0 to 2 moves forward and 3 closes.
                        if (index1 < (JsonUtils.getArray("root", data)?.length() ?: 0) - 1) {
                            slideInFromRight(binding.flStory)
                            index1++
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()
                            currentSlideIndex = 0
                            val variantIndex =
                                JsonUtils.getArray("root", data)?.let {
                                    JsonUtils.getObjectAt(
                                        it,
                                        index1
                                    )
                                }
                                    ?.let { JsonUtils.getInt("variant_index", it) }?.toInt() ?: 0

                            val widgetsArray = JsonUtils.getArray("root", data)
                                ?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getArray("variants", it) }
                                ?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                            val componentList = mutableListOf<Component>()

                            for (i in 0 until widgetsArray.length()) {
                                val widget = JsonUtils.getObjectAt(widgetsArray, i)
                                if (widget != null) {
                                    val widgetId = JsonUtils.getString("id", widget) ?: "-1"
                                    val widgetFromMap = JsonUtils.getObject(widgetId, flatmap) ?: JSONObject()

                                    val updatedWidget = JsonKeyMapper.mergeVariant(
                                        json2 = widget,
                                        json1 = widgetFromMap,
                                    )

                                    val componentWidget = Gson().fromJson(updatedWidget.toString(), Component::class.java)
                                    componentList.add(componentWidget)
                                }
                            }

                            slides = componentList
                            gestureDetector = GestureDetector(this)
                            binding.animationTint.resetSegments()
                            val durationList = slides.map { segmentDurationFor(it, 15000L, true) }
                            if (slides.isNotEmpty()) {
                                binding.animationTint.setSegmentCount(slides.size)
                                binding.animationTint.setAnimationDurations(durationList.toTypedArray())
                            }

                            Logger.log("Index SwipeR", "$currentSlideIndex , $index1")
                            Logger.log("Called Loading Image", "Here 6")
                            loadMedia(slides[currentSlideIndex])
                        } else {
                            onBackPressed()
                        }
                    }
                }
            } else {
                // This Condition is for Vertical movement of slides
                if (abs(diffY) > swipeThreshold && abs(velocityY) > swipeVelocityThreshold) {
                    // Screen y grows downward, so a negative diffY means an upward swipe. Downward
                    // vertical flings do nothing.
                    if (diffY < 0) {
                        Logger.log("Swipe", "Up")
                        // Sent through LocalBroadcastManager, so only receivers registered with
                        // that manager inside this app receive it.
                        val intent = Intent("swipedUp")
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                    }
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Returning true marks every fling as consumed, including ones that did not pass the
        // thresholds.
        return true
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    /**
     * Routes a single tap to the left or right tap area's click listener, so taps share their
     * reporting and navigation logic. For example, on a 1080 px wide screen, x = 539 goes back and
     * x = 540 goes forward.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // when single tap pressed manually click left touch area or right touch area
        val screenWidth = resources.displayMetrics.widthPixels
        if (e.x < screenWidth / 2) {
            // Go to the previous slide
            binding.tapLeft.callOnClick()
        } else {
            // Go to the next slide
            binding.tapRight.callOnClick()
        }
        return true
    }
// OnGesture Listener ends here

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Holding a finger down pauses the progress bar, and only ACTION_UP resumes it. Other
        // actions, such as ACTION_CANCEL, leave it as it is.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                binding.animationTint.pauseAnimation()
            }

            MotionEvent.ACTION_UP -> {
                binding.animationTint.resumeAnimation()
            }
        }
        // Falls back to the superclass when onCreate found no widgets and never created the
        // detector.
        if (!::gestureDetector.isInitialized) return super.onTouchEvent(event)
        // Activity.onTouchEvent only receives touches that no view consumed, so touches on
        // clickable tap areas or rendered widgets do not reach the detector.
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event)
    }

    // Top Progress Bar

    private fun setupProgressBar() {
        Logger.log("Slide Sizes", "${slides.size}")
        Logger.log("Slide Sizes", slides.toString())

        val durationList = slides.map { component ->
            val baseUrl = NudgeSessionData.baseAssetUrl
            val defaultDuration = 15000L

            when {
                isImage(baseUrl + component.props.asset) -> defaultDuration
                else -> {
                    Logger.log("", baseUrl + component.props.asset)
                    val asset = component.props.asset
                    val updatedAssetUrl = asset.substringBefore("?")
                    val updatedAssetObj = NudgeCentralRepository.requireInstance().getAsset(updatedAssetUrl)

                    if (updatedAssetObj != null) {
                        Logger.log("Updated Assets1", updatedAssetObj.toString())
                        Logger.log("Updated Assets", "${JsonUtils.getString("f", updatedAssetObj)}")

                        if (JsonUtils.getString("t", updatedAssetObj) == "vid") {
                            JsonUtils.getInt("d", updatedAssetObj)?.let { it * 1000 }!!.toLong()
                        } else {
                            defaultDuration
                        }
                    } else {
                        defaultDuration
                    }
                }
            }
        }
        Logger.log("Slide duration", durationList.toString())
        if (slides.isNotEmpty()) {
            Logger.log("Slide duration1", durationList.toString())
            binding.animationTint.setSegmentCount(slides.size)
            binding.animationTint.setAnimationDurations(durationList.toTypedArray())
            binding.animationTint.resetProgress()
        }
    }

    /**
     * Matches the extension anywhere in the URL, ignoring case, not only at the end. For example,
     * "clip.mp4?thumb=a.jpg" and "IMG.PNG" both count as images.
     */
    private fun isImage(url: String): Boolean {
        val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".avif", ".webp")
        return imageExtensions.any { url.contains(it, ignoreCase = true) }
    }

    /**
     * Builds a new ExoPlayer with small buffers over a cache-backed source, attaches it to the
     * view and loops the video. It also starts caching the whole file in the background. This must
     * run on the main thread because the player is bound to the view here.
     */
    private fun loadVideoIntoMediaPlayer(url: String) {
        // DefaultLoadControl.Builder rejects values where the minimum buffer is smaller than
        // either start threshold or larger than the maximum, so changing one figure may require
        // changing the others.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5000, // Minimum buffer (5 sec)
                10000, // Maximum buffer (10 sec)
                5000,  // Buffer needed to start playback (5 sec)
                2000   // Buffer needed to resume after a rebuffer (2 sec)
            )
            .setTargetBufferBytes(1000000) // Target buffer size in bytes
            .build()
        player = ExoPlayer.Builder(this).setLoadControl(loadControl).build()
        val dataSourceFactory = DefaultDataSource.Factory(this)
        // The cache comes from VideoComponent's holder and requires NudgeSessionData.context to be
        // non-null. FLAG_IGNORE_CACHE_ON_ERROR makes reads fall back to the upstream source when
        // the cache fails.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoComponent.CacheHolder.getCache(NudgeSessionData.context!!))
            .setUpstreamDataSourceFactory(dataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        binding.videoPlayer.player = player
        val videoUri = Uri.parse(url)
        val mediaItem = MediaItem.fromUri(videoUri)
        val mediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
            .createMediaSource(mediaItem)

        player.setMediaSource(mediaSource)
        player.prepare()
        // Playback starts on its own once enough is buffered, and REPEAT_MODE_ONE loops the same
        // video for as long as its segment runs.
        player.playWhenReady = true
        player.repeatMode = Player.REPEAT_MODE_ONE

        // Uses the same factory as playback, so bytes written by the background thread are
        // available to later plays of this URL.
        cacheRemainingVideo(url, cacheDataSourceFactory)
    }

    /**
     * CacheWriter.cache blocks until the whole resource is cached, so it runs on a plain
     * background thread. The progress figure uses Long arithmetic; for example, 2,500,000 of
     * 10,000,000 bytes gives 25. When the length is unknown, the library passes C.LENGTH_UNSET,
     * which yields a negative figure.
     */
    private fun cacheRemainingVideo(url: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        Thread {
            try {
                val dataSpec = DataSpec(Uri.parse(url))
                val cacheWriter = CacheWriter(
                    cacheDataSourceFactory.createDataSource(),
                    dataSpec,
                    null
                ) { requestLength, bytesCached, newBytesCached ->
                    // Progress callback
                    val progress = (bytesCached * 100 / requestLength).toInt()
                    println("Caching progress: $progress%")
                }
                cacheWriter.cache()
            } catch (e: Exception) {
                // Caching errors are only printed. Playback continues from the network, and
                // nothing retries.
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Reports a CTA_CLICKED response for the clicked widget, including its type under "wt", which
     * appears only in this kind of record.
     */
    fun ctaClick(
        buttonId: String,
        wtype: Int,
        target: String = "NA",
        clicktype: String = "NA"
    ) {
        val bundle: HashMap<String, Any?> = hashMapOf(
            Pair("CLICK_TYPE", clicktype), Pair("TARGET", target),
            Pair("TASK_ID", taskId), Pair("WIDGET_ID", buttonId),
        )
        // Skips the report when index1 is past the last group, for example after the progress-end
        // listener has already moved beyond the end.
        if (index1 < (JsonUtils.getArray("root", data)?.length() ?: 0)) {
            val payload = JSONArray()
            val selectedResponse = HashMap<String, Any?>()

            val emptyArray = JSONArray()
            selectedResponse["root_id"] =
                JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                    ?.let { JsonUtils.getString("id", it) } ?: ""
            selectedResponse["variant_id"] = root[index1].let {
                JsonUtils.getInt("variant_id", it)
            }?.toInt() ?: -1
            selectedResponse["widget_id"] = buttonId
            selectedResponse["wt"] = wtype
            selectedResponse["answers"] = emptyArray
            selectedResponse["action"] = "CTA_CLICKED"
            val jsonPayload = JSONObject()
            selectedResponse.forEach { (key, value) ->
                when (value) {
                    is List<*> -> {
                        jsonPayload.put(key, JSONArray(value))
                    }
                    else -> jsonPayload.put(key, value)
                }

            }
            payload.put(jsonPayload)
            val nudgeCentralRepository = NudgeCentralRepository.requireInstance()
            nudgeCentralRepository.submitResponse(taskId, payload, object : ResponseHandler {
                override fun onSuccess(rewards: Response?) {
                }

                override fun onFailure(error: String) {
                }
            })
        }
    }

    /**
     * Shows the Lottie view, plays it and hides it again on end or cancel. Each call adds a
     * further listener, and the earlier ones stay attached and also hide the view.
     */
    fun showConfetti(context: Context) {
        val confettiAnimationView: LottieAnimationView = binding.lottieAnimation
        confettiAnimationView.visibility = View.VISIBLE
        confettiAnimationView.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                confettiAnimationView.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
                confettiAnimationView.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animator) {}
        })
        confettiAnimationView.playAnimation()
    }

    /**
     * Places the view one full width to the left and animates translationX back to 0 over 250 ms,
     * slowing as it arrives. A view that has not been laid out yet has width 0 and does not
     * visibly move.
     */
    fun slideInFromLeft(view: View) {
        view.translationX = -view.width.toFloat()
        view.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(view, "translationX", 0f).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
        }
        animator.start()
    }

    /**
     * Mirror of slideInFromLeft, starting one width to the right. It is used when moving forward
     * to the next group.
     */
    fun slideInFromRight(view: View) {
        view.translationX = view.width.toFloat()
        view.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(view, "translationX", 0f).apply {
            duration = 250
            interpolator = DecelerateInterpolator()
        }
        animator.start()
    }
}
