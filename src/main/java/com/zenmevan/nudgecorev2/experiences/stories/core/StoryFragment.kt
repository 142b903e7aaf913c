/*
 * Plays a carousel of stories from one JSON string. The "root" array of the data holds the
 * stories, and the chosen variant of each story lists the widgets that become its slides. The
 * fragment keeps two cursors: index1 for the story and currentSlideIndex for the slide. Whenever
 * index1 changes, it rebuilds flatmap and slides, resizes the segmented progress bar and calls
 * loadMedia, which renders the slide's widgets and shows either a Glide image or a looping, cached
 * ExoPlayer video. Taps, buttons, flings and progress-bar end callbacks drive navigation, and each
 * step submits an action response for taskId through NudgeCentralRepository. onCreate must read
 * the arguments before onCreateView parses them, and slides must exist before the progress bar and
 * the first slide are set up.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.fragment.app.Fragment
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

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.databinding.FragmentStoryBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.BuilderExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Response

import org.json.JSONArray
import org.json.JSONObject

import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val ARG_PARAM1 = "index"
private const val ARG_PARAM2 = "data"

/**
 * The fragment is its own gesture listener: the detector built in onCreateView, and rebuilt on
 * every story change, hands flings and taps back to onFling and onSingleTapUp.
 */
class StoryFragment : Fragment(), GestureDetector.OnGestureListener {

    internal lateinit var binding: FragmentStoryBinding
    /**
     * Index of the current story in the "root" array of data. Navigation changes it, and it also
     * selects the matching entry in root.
     */
    private var index1 = 0
    private lateinit var slides: List<Component>

    private lateinit var player: ExoPlayer
    /**
     * Index into slides of the slide on screen; it is reset to 0 whenever a different story is
     * loaded.
     */
    private var currentSlideIndex = 0
    private lateinit var gestureDetector: GestureDetector
    /**
     * Raw JSON taken from the arguments. It stays empty when the bundle has no data entry, and
     * parsing an empty string in onCreateView then throws.
     */
    private var dataString = "";
    private lateinit var jsonObject: JSONObject
    private lateinit var taskId : String
    /**
     * Minimum travel in pixels and minimum fling speed in pixels per second that onFling needs
     * before it treats a motion as a swipe; the swipe-up sheet reuses the travel threshold.
     */
    private val swipeThreshold = 100
    private val swipeVelocityThreshold = 100
    private var swipeUpId = ""
    private lateinit var data : JSONObject
    /**
     * Tree built by ExperienceTreeBuilder from data. It is read with index1, the same index used
     * for the "root" array, for the preview asset, title, subtitle and variant_id.
     */
    private var root : ArrayList<JSONObject> = ArrayList()
    /**
     * The "fwi" object of the current story, looked up by widget id to merge extra fields into
     * each widget; it is an empty object when the story has none.
     */
    var flatmap: JSONObject = JSONObject()
    /**
     * Kept so onDestroyView can unregister the "timerCompleted" receiver registered in
     * onCreateView.
     */
    private var messageReceiver: BroadcastReceiver? = null
    /**
     * The pending background image fetch; loadMedia cancels it before starting another one, and
     * onDestroyView cancels it on teardown.
     */
    private var imageJob: Job? = null

    /**
     * Called when the fragment is created.
     *
     * Extracts the index and data arguments from the bundle to populate fragment state.
     *
     * @param savedInstanceState Previously saved state, if any.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments both fields keep their defaults: index1 is 0 and dataString is empty.
        arguments?.let {
            index1 = it.getInt(ARG_PARAM1)
            dataString = it.getString(ARG_PARAM2) ?: ""
        }
    }

    /**
     * Inflates the layout for the fragment's UI.
     *
     * This method sets up the view hierarchy for the story screen, initializes
     * the ExoPlayer instance, and configures swipe interactions.
     *
     * Called after [onCreate] and before [onViewCreated].
     *
     * @param inflater LayoutInflater used to inflate the fragment's view.
     * @param container Optional container that the fragment's UI should be attached to.
     * @param savedInstanceState Bundle containing saved instance state, if any.
     * @return The inflated view for the fragment.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates with the fragment's own layoutInflater rather than the inflater parameter, and
        // does not attach the view to container.
        binding = FragmentStoryBinding.inflate(layoutInflater)
        // Temporary listener that swallows every touch while setup runs; the listener set near the
        // end of this method replaces it.
        binding.rootLayout.setOnTouchListener { _, _ ->
            // Consume touch event
            true
        }

        Logger.log("oNcREATE",  "CALLED "+currentSlideIndex +" "+index1)
        // The !! means NudgeSessionData.context must be set before the view is created. This first
        // player is never given media: loadMedia releases it, and loadVideoIntoMediaPlayer builds
        // a new one for each video slide.
        player = ExoPlayer.Builder(NudgeSessionData.context!!).build()

        // org.json throws here if dataString is empty or is not a JSON object, so the fragment
        // needs a valid JSON argument.
        jsonObject = JSONObject(dataString)
        Logger.log("position story",  index1.toString());
        data = jsonObject
        // Built once from the whole data; navigation only changes which entry index1 reads.
        root = ExperienceTreeBuilder.buildTree(data, null, null, null)

         // Any null step in the lookup chain falls back to an empty object, so later getObject
         // calls on flatmap simply find nothing.
         flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
         // taskId keys every submitted response and both the open and dismiss callbacks; it
         // becomes an empty string when getString returns null.
         taskId =  JsonUtils.getString("id", data) ?: ""
        // Listens for the local "timerCompleted" broadcast and answers it with the confetti
        // overlay.
        val messageReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {

                showConfetti(NudgeSessionData.context)
            }
        }
        this.messageReceiver = messageReceiver

        LocalBroadcastManager.getInstance(NudgeSessionData.context!!).registerReceiver(messageReceiver, IntentFilter("timerCompleted"))

        // Selects which entry of the story's "variants" array supplies the widgets; it is 0 when
        // the story has no "variant_index".
        val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0
        Logger.log("Story Activity", data.toString());
         // Slides are built only when data has a "root" array whose entry at index1 has widgets
         // under variants[variantIndex]. In any other case slides stays unassigned, and
         // setupProgressBar below throws when it reads it.
         if (JsonUtils.getArray("root", data) != null) {
             val widgets = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                 ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                 ?.let { JsonUtils.getArray("widgets", it) }
             if (widgets != null) {
                 val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                     ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                     ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                 val allSlides = ArrayList<Component>()
                 // Each widget is merged with the object stored under its id in flatmap and then
                 // mapped to a Component, and entries that are not objects are skipped. Example: a
                 // widget with id "w1" takes its extra fields from flatmap["w1"]. A widget without
                 // an id looks up "-1" and merges an empty object unless flatmap has that key.
                 for (i in 0 until widgetChildren.length()) {
                     val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                     val refId = JsonUtils.getString("id", widget) ?: "-1"

                     val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                     val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                     Logger.log("UpdatedJSonObject", updatedObject.toString());
                     Logger.log("UpdatedJSonObject1",  JsonUtils.getObject(refId, flatmap).toString());

                     allSlides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                 }

                 this.slides = allSlides
             } else {
                 Logger.log("StoryActivity", "Data or widgets are not initialized correctly")
             }
         }else{
             Logger.log("StoryActivity", "Data or widgets are not initialized correctly")
         }

        gestureDetector = GestureDetector(requireContext(), this)
        // The bar must get its segments and durations before the first slide loads. loadMedia
        // needs at least one slide, because slides[0] throws on an empty list.
        setupProgressBar()
        Logger.log("Called Loading Image","Here 0")
        loadMedia(slides[currentSlideIndex])

        // Close button: stops the player, reports DISMISSED for the slide on screen and leaves
        // through onBackPressed, which also sends the dismiss callback.
        binding.btnClose.setOnClickListener {
            player.stop()
            player.release()

            val responseArray = JSONArray()
            // root_id comes from the raw "root" array and variant_id from the built tree, both at
            // index1. widget_id is the id of the slide on screen, and answers is an empty array.
            val response = hashMapOf<String, Any?>(
                "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                "widget_id" to slides[currentSlideIndex].id,
                "answers" to (JSONArray()),
                "action" to "DISMISSED"
            )
            // Copies the map into one JSONObject, wrapping any List value in a JSONArray, and
            // sends the result as a one-element array.
            responseArray.put(JSONObject().apply {
                for ((key, value) in response) {
                    if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                }
            })

            // The submission is fire-and-forget: success is only logged, failure is ignored, and
            // the fragment closes without waiting for either.
            NudgeCentralRepository.requireInstance().submitResponse(
                taskId,
                responseArray,
                object : ResponseHandler {
                    override fun onSuccess(rewards: Response?) {
                        Logger.log("", "Story Dismissed Submitted")
                    }

                    override fun onFailure(error: String) {
                    }
                }
            )
            onBackPressed()
        }

        // Configure the progress animation listener

        binding.segmentProgressBar.setOnProgressAnimationEndListener(object : SegmentedProgressBar.OnProgressAnimationEndListener {
            // Fires when the whole bar has finished, after the last slide of the story ran out,
            // and moves to the next story. index1 is incremented before the bounds check, so with
            // three stories and index1 at 2 it becomes 3, fails 3 < 3, and the fragment closes.
            override fun onProgressAnimationEnd() {
                Logger.log("AnimationEnd1", "parent else");
                // Handle the end of the animation for the entire progress bar
                index1++
                flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()

                val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, this@StoryFragment.index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0
                if (index1 < (JsonUtils.getArray("root", data)?.length()?: 0)) {
                    flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
                    Logger.log("AnimationEnd1", "child if");
                    // The new story always starts at its first slide.
                    currentSlideIndex = 0;

                    val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                        ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                        ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                    val allSlides = ArrayList<Component>()
                    for (i in 0 until widgetChildren.length()) {
                        val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                        val refId = JsonUtils.getString("id", widget) ?: "-1"

                        val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                        val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                        allSlides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                    }

                    slides = allSlides
                    // Animates the story frame in and clears the finished segments.
                    // setupProgressBar then sizes the bar from the freshly built slides before the
                    // first slide is loaded.
                    slideInFromRight(binding.flStory)
                    binding.segmentProgressBar.resetSegments()
                    Logger.log("AnimationEnd1", "child else");
                    Logger.log("Called Loading Image","Here 1")
                    setupProgressBar()

                    loadMedia(slides[currentSlideIndex])
                } else {
                   Logger.log("AnimationEnd1", "child else");
                    // onBackPressed calls requireActivity, which throws when the fragment is no
                    // longer attached, so closing is wrapped and the exception is only logged.
                    try{
                        onBackPressed()
                    }catch (e:Exception){
                        Logger.log("Exception",e.message.toString());
                    }
                }
            }
        });

        binding.segmentProgressBar.setOnSegmentAnimationEndListener(object : SegmentedProgressBar.OnSegmentAnimationEndListener {
            // Fires after each single segment. currentSegment is compared with slides.size: when
            // they differ, the slide cursor advances and the next slide loads; when they match,
            // this listener does nothing.
            override fun onSegmentAnimationEnd(currentSegment: Int) {
                // Handle the transition to the next slide
                if (currentSegment != slides.size) { // Not the last segment
                    Logger.log("AnimationEnd","parent if")
                    currentSlideIndex++ // Move to the next slide
                    Logger.log("Called Loading Image","Here 2")
                    loadMedia(slides[currentSlideIndex])
                }
            }
        })

        // Next button, also reached by a tap on the right half of the screen. It reports
        // TAP_RIGHT, then moves one slide forward, or to the first slide of the next story when
        // the current slide is the last one, or closes the fragment after the last slide of the
        // last story.
        binding.btnNext.setOnClickListener {
            val responseArray = JSONArray()
            val response = hashMapOf<String, Any?>(
                "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                "widget_id" to slides[currentSlideIndex].id,
                "answers" to (JSONArray()),
                "action" to "TAP_RIGHT"
            )
            responseArray.put(JSONObject().apply {
                for ((key, value) in response) {
                    if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                }
            })

            NudgeCentralRepository.requireInstance().submitResponse(
                taskId,
                responseArray,
                object : ResponseHandler {
                    override fun onSuccess(rewards: Response?) {
                        Logger.log("", "Story TAP_RIGHT Submitted")
                    }

                    override fun onFailure(error: String) {
                    }
                }
            )
            // Example: with 4 slides, moving forward inside the story is allowed while
            // currentSlideIndex is 0, 1 or 2; at 3 the next story is loaded. nextSegment moves the
            // bar forward with the slide cursor.
            if (currentSlideIndex < slides.size-1) {
                Logger.log("Index", this.currentSlideIndex.toString()+" , "+this.index1)
                // Increment the current slide index and display the next image
                currentSlideIndex++
                binding.segmentProgressBar.nextSegment()
                Logger.log("Called Loading Image","Here 3")

            } else {

                // Last-story check: with 3 stories, index1 at 2 gives 2 >= 2 and the fragment
                // closes without loading anything. Without a "root" array the limit is -1, so it
                // also closes.
                if (index1 >= (JsonUtils.getArray("root", data)?.length()?: 0) - 1){
                    onBackPressed()
                    return@setOnClickListener
                }
                // If at the end of the slides, move to the next index in the data array
                this.slideInFromRight(binding.flStory)
                index1++
                flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
                currentSlideIndex = 0
                val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0

                val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                    ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                    ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                // This local list shadows the field inside the block. It is stored back into the
                // field below, so the loadMedia call after the branch reads the new story's
                // slides.
                val slides = ArrayList<Component>()
                for (i in 0 until widgetChildren.length()) {
                    val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                    val refId = JsonUtils.getString("id", widget) ?: "-1"

                    val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                    val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                    slides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                }

                this.slides = slides

                // The gesture detector is rebuilt with this fragment as its listener whenever the
                // story changes.
                gestureDetector = GestureDetector(this)

                binding.segmentProgressBar.resetSegments()
                // Same duration rule as setupProgressBar: 15 000 ms for an image slide, otherwise
                // the asset map's "d" in seconds times 1000 when its "t" is "vid", and 15 000 ms
                // in every other case.
                val duration = slides.map { slide ->
                    if (isImage(NudgeSessionData.baseAssetUrl+slide.props.asset)) {
                        15000L
                    } else {
                        Logger.log("", NudgeSessionData.baseAssetUrl+slide.props.asset)
                        val updatedUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))
                        if (updatedUrl != null) {
                            Logger.log("Updated Assets1", updatedUrl.toString())
                            Logger.log("Updated Assets", JsonUtils.getString("f", updatedUrl).toString())
                            if (JsonUtils.getString("t", updatedUrl) == "vid") JsonUtils.getInt("d", updatedUrl)?.times(1000)!!.toLong() else 15000L
                        } else {
                            15000L
                        }
                    }
                }
                // The bar only gets a new segment count and durations when the new story has at
                // least one slide.
                if(slides.size > 0) {
                    binding.segmentProgressBar.setSegmentCount(slides.size)
                    binding.segmentProgressBar.setAnimationDurations(duration.toTypedArray())
                }
                Logger.log("Index SwipeR", this.currentSlideIndex.toString()+" , "+this.index1)
                Logger.log("Called Loading Image","Here 6")

            }
            // Runs for both branches, loading either the next slide of the same story or the first
            // slide of the new one.
            loadMedia(slides[this.currentSlideIndex])
        }

        // Previous button, also reached by a tap on the left half. It reports TAP_LEFT, then goes
        // back one slide, or to the first slide of the previous story when already on the first
        // slide. On the first slide of the first story only the response is sent.
        binding.btnPrevious.setOnClickListener {
            val responseArray = JSONArray()
            val response = hashMapOf<String, Any?>(
                "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                "widget_id" to slides[currentSlideIndex].id,
                "answers" to (JSONArray()),
                "action" to "TAP_LEFT"
            )
            responseArray.put(JSONObject().apply {
                for ((key, value) in response) {
                    if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                }
            })

            NudgeCentralRepository.requireInstance().submitResponse(
                taskId,
                responseArray,
                object : ResponseHandler {
                    override fun onSuccess(rewards: Response?) {
                        Logger.log("", "Story TAP_LEFT Submitted")
                    }

                    override fun onFailure(error: String) {
                    }
                }
            )
            // previousSegment moves the bar back together with the slide cursor.
            if (currentSlideIndex > 0) {
                // Decrement the current slide index and display the previous image
                currentSlideIndex--

                binding.segmentProgressBar.previousSegment()
                Logger.log("Called Loading Image", "Here 4")
                loadMedia(slides[this.currentSlideIndex])
            } else {
                    Logger.log("StoryReport", "Previous Called");
                    // If at the first slide, move to the previous index in the data array
                    if(index1 > 0){
                        slideInFromLeft(binding.flStory)
                        index1--
                        flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
                        currentSlideIndex = 0
                        val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0

                        val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                            ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                            ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                        val slides = ArrayList<Component>()
                        for (i in 0 until widgetChildren.length()) {
                            val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                            val refId = JsonUtils.getString("id", widget) ?: "-1"

                            val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                            val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                            slides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                        }

                        this.slides = slides

                        gestureDetector = GestureDetector(this)

                        binding.segmentProgressBar.resetSegments()
                        val duration = slides.map { slide ->
                            if (isImage(NudgeSessionData.baseAssetUrl+slide.props.asset)) {
                                15000L
                            } else {
                                val updatedUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))
                                if (updatedUrl != null) {
                                    Logger.log("Updated Assets1", updatedUrl.toString())
                                    Logger.log("Updated Assets", JsonUtils.getString("f", updatedUrl).toString())
                                    if (JsonUtils.getString("t", updatedUrl) == "vid") JsonUtils.getInt("d", updatedUrl)?.times(1000)!!.toLong() else 15000L
                                } else {
                                    15000L
                                }
                            }
                        }
                        if(slides.size > 0) {
                            binding.segmentProgressBar.setSegmentCount(slides.size)
                            binding.segmentProgressBar.setAnimationDurations(duration.toTypedArray())
                        }
                        Logger.log("Index SwipeR", this.currentSlideIndex.toString()+" , "+this.index1)
                        Logger.log("Called Loading Image","Here 5")

                        loadMedia(slides[this.currentSlideIndex])
                    }
            }
        }

        // Announces that the story experience opened, with the same CAMPAIGN_ID and CAMPAIGN_TYPE
        // pair that onBackPressed sends on dismiss.
        val callbackData = HashMap<String, Any>()
        callbackData["CAMPAIGN_ID"] = taskId
        callbackData["CAMPAIGN_TYPE"] = "STORY"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
            NCM.NUDGE_EXPERIENCE_OPEN.name,
            callbackData )
        )
        // Final touch handling for the whole screen: a finger down pauses the bar and lifting it
        // resumes it. Every event is fed to gestureDetector, whose return value decides whether
        // the touch is consumed.
        binding.rootLayout.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Pause the animation when the finger touches the screen
                    binding.segmentProgressBar.pauseAnimation()
                }
                MotionEvent.ACTION_UP -> {
                    // Resume the animation when the finger leaves the screen
                    binding.segmentProgressBar.resumeAnimation()
                }
            }
            gestureDetector.onTouchEvent(event) // Pass the event to your gesture detector
        }
        return binding.rootLayout
    }

    /**
     * Called on every down event.
     *
     * Currently returns false so other listeners may handle it.
     *
     * @param e The down [MotionEvent].
     * @return True if the event was consumed, false otherwise.
     */
    override fun onDown(e: MotionEvent): Boolean {
        // Handle tap down gestures
        return false
    }

    /**
     * Called when a fling gesture is detected.
     *
     * This method determines swipe direction (LEFT/RIGHT/UP) based on the deltas between
     * the motion events and triggers tracking and story navigation.
     *
     * Responsibilities:
     * - Detect swipe left or right to move between stories; close the story past the first or last one.
     * - Detect swipe up and broadcast it as "swipedUp".
     * - Submit SWIPE_LEFT / SWIPE_RIGHT responses for horizontal swipes.
     *
     * @param e1 First motion event (finger down).
     * @param e2 Second motion event (finger up).
     * @param velocityX Velocity along the X axis.
     * @param velocityY Velocity along the Y axis.
     * @return Always true.
     */
    override fun onFling(
        e1: MotionEvent?,
        e2: MotionEvent,
        velocityX: Float,
        velocityY: Float
    ): Boolean {
        // Everything runs inside one try. A null e1 makes the !! throw, and that exception, like
        // any other here, is printed while the method still returns true.
        try {
            Logger.log("oNcREATEb1",  "On Fling "+currentSlideIndex +" "+index1)
            val diffY = e2.y - e1!!.y
            val diffX = e2.x - e1.x
            // Horizontal movement wins when it is larger than the vertical one, and either way the
            // travel must exceed 100 px and the speed 100 px/s. Example: diffX -250, diffY 40 and
            // velocityX -900 make a horizontal swipe with diffX < 0, so it counts as SWIPE_RIGHT
            // and goes to the next story.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > swipeThreshold && abs(velocityX) > swipeVelocityThreshold) {
                    // Finger moved right (diffX > 0): reported as SWIPE_LEFT, it goes back one
                    // story and starts at that story's first slide. On the first story nothing is
                    // loaded, and control falls through to onBackPressed below.
                    if (diffX > 0) {
                        val responseArray = JSONArray()
                        val response = hashMapOf<String, Any?>(
                            "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                            "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                            "widget_id" to slides[currentSlideIndex].id,
                            "answers" to (JSONArray()),
                            "action" to "SWIPE_LEFT"
                        )
                        responseArray.put(JSONObject().apply {
                            for ((key, value) in response) {
                                if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                            }
                        })

                        NudgeCentralRepository.requireInstance().submitResponse(
                            taskId,
                            responseArray,
                            object : ResponseHandler {
                                override fun onSuccess(rewards: Response?) {
                                    Logger.log("", "Story Swipe back Submitted")
                                }

                                override fun onFailure(error: String) {
                                }
                            }
                        )

                        // If at the first slide, move to the previous index in the data array
                        if (index1 > 0) {
                            this.slideInFromLeft(binding.flStory)
                            index1--
                            flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
                            currentSlideIndex = 0
                            val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0

                            val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                            val slides = ArrayList<Component>()
                            for (i in 0 until widgetChildren.length()) {
                                val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                                val refId = JsonUtils.getString("id", widget) ?: "-1"

                                val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                                val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                                slides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                            }

                            this.slides = slides

                            gestureDetector = GestureDetector(this)

                            binding.segmentProgressBar.resetSegments()
                            val duration = slides.map { slide ->
                                if (isImage(NudgeSessionData.baseAssetUrl+slide.props.asset)) {
                                    15000L
                                } else {
                                    val updatedUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))
                                    if (updatedUrl != null) {
                                        Logger.log("Updated Assets1", updatedUrl.toString())
                                        Logger.log("Updated Assets", JsonUtils.getString("f", updatedUrl).toString())
                                        if (JsonUtils.getString("t", updatedUrl) == "vid") JsonUtils.getInt("d", updatedUrl)?.times(1000)!!.toLong() else 15000L
                                    } else {
                                        15000L
                                    }
                                }
                            }
                            if(slides.size > 0) {
                                binding.segmentProgressBar.setSegmentCount(slides.size)
                                binding.segmentProgressBar.setAnimationDurations(duration.toTypedArray())
                            }
                            Logger.log("Index SwipeR", this.currentSlideIndex.toString()+" , "+this.index1)
                            Logger.log("Called Loading Image","Here 5")

                            loadMedia(slides[this.currentSlideIndex])

                            // Returning here skips the onBackPressed call that ends the horizontal
                            // branch.
                            return true
                        }
                    } else {


                        // Finger moved left: reported as SWIPE_RIGHT, it opens the next story at
                        // its first slide unless this is already the last story.
                        val responseArray = JSONArray()
                        val response = hashMapOf<String, Any?>(
                            "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                            "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                            "widget_id" to slides[currentSlideIndex].id,
                            "answers" to (JSONArray()),
                            "action" to "SWIPE_RIGHT"
                        )
                        responseArray.put(JSONObject().apply {
                            for ((key, value) in response) {
                                if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                            }
                        })

                        NudgeCentralRepository.requireInstance().submitResponse(
                            taskId,
                            responseArray,
                            object : ResponseHandler {
                                override fun onSuccess(rewards: Response?) {
                                    Logger.log("", "Story Swipe Front Submitted")
                                }

                                override fun onFailure(error: String) {
                                }
                            }
                        )

                        Logger.log("Index SwipeR", index1.toString()+" "+(JsonUtils.getArray("root", data)?.length() ?: 0))
                        // Example: with 4 stories the move is allowed for index1 0, 1 and 2; at 3
                        // the condition fails and the fragment closes.
                        if (index1 < (JsonUtils.getArray("root", data)?.length()?: 0)-1) {
                            this.slideInFromRight(binding.flStory)
                            index1++

                                flatmap = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?:  JSONObject()
                                currentSlideIndex = 0
                                val variantIndex =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getInt("variant_index", it) } ?: 0

                                val widgetChildren = JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }
                                    ?.let { JsonUtils.getArray("variants", it) }?.let { JsonUtils.getObjectAt(it, variantIndex) }
                                    ?.let { JsonUtils.getArray("widgets", it) } ?: JSONArray()

                                val slides = ArrayList<Component>()
                                for (i in 0 until widgetChildren.length()) {
                                    val widget = JsonUtils.getObjectAt(widgetChildren, i) ?: continue
                                    val refId = JsonUtils.getString("id", widget) ?: "-1"

                                    val referencedObject = JsonUtils.getObject(refId, flatmap) ?: JSONObject()

                                    val updatedObject = JsonKeyMapper.mergeVariant(widget, referencedObject)

                                    slides.add(Gson().fromJson(updatedObject.toString(), Component::class.java))
                                }

                                this.slides = slides

                                gestureDetector = GestureDetector(this)

                                binding.segmentProgressBar.resetSegments()
                                val duration = slides.map { slide ->
                                    if (isImage(NudgeSessionData.baseAssetUrl+slide.props.asset)) {
                                        15000L
                                    } else {
                                        Logger.log("", NudgeSessionData.baseAssetUrl+slide.props.asset)
                                        val updatedUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))
                                        if (updatedUrl != null) {
                                            Logger.log("Updated Assets1", updatedUrl.toString())
                                            Logger.log("Updated Assets", JsonUtils.getString("f", updatedUrl).toString())
                                            if (JsonUtils.getString("t", updatedUrl) == "vid") JsonUtils.getInt("d", updatedUrl)?.times(1000)!!.toLong() else 15000L
                                        } else {
                                            15000L
                                        }
                                    }
                                }
                                if(slides.size > 0) {
                                    binding.segmentProgressBar.setSegmentCount(slides.size)
                                    binding.segmentProgressBar.setAnimationDurations(duration.toTypedArray())
                                }
                                Logger.log("Index SwipeR", this.currentSlideIndex.toString()+" , "+this.index1)
                                Logger.log("Called Loading Image","Here 6")

                                loadMedia(slides[this.currentSlideIndex])
                                    return true
                        }
                    }
                    // Reached only by a horizontal swipe that could not change story, either
                    // backward on the first story or forward on the last one; its response has
                    // already been submitted.
                    onBackPressed()
                }
            } else if (abs(diffY) > swipeThreshold && abs(velocityY) > swipeVelocityThreshold) {
                // Only an upward swipe acts, by sending a local "swipedUp" broadcast to whatever
                // listens for it; a downward swipe is ignored.
                if (diffY < 0) {
                    // Swipe up detected
                    Logger.log("Swipe", "Up")
                    // Send a broadcast to the Activity
                    val intent = Intent("swipedUp")
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Every path returns true, so the detector treats the fling as handled.
        return true
    }

    /**
     * Called when a long press gesture is detected.
     *
     * Currently a no-op but can be implemented to support hold interactions.
     *
     * @param e Motion event representing the long press.
     */
    override fun onLongPress(e: MotionEvent) {
        // Handle long press gestures
    }

    /**
     * Called when a scroll gesture is detected.
     *
     * Currently a no-op but can be extended to support drag interactions.
     *
     * @param e1 First motion event.
     * @param e2 Current motion event.
     * @param distanceX Distance scrolled on X.
     * @param distanceY Distance scrolled on Y.
     * @return Always false by default.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent,
        distanceX: Float,
        distanceY: Float
    ): Boolean {
        // Handle scrolling gestures
        return false
    }

    /**
     * Called when the user has pressed down but not yet moved or released.
     *
     * No specific handling implemented here.
     *
     * @param e The motion event.
     */
    override fun onShowPress(e: MotionEvent) {
        // Handle press gestures
    }

    /**
     * Handle a single tap event like previous/next navigation.
     *
     * Determines whether the tap occurred on the left or right half of the screen
     * and delegates to the appropriate navigation action.
     *
     * @param e The motion event.
     * @return Always true.
     */
    override fun onSingleTapUp(e: MotionEvent): Boolean {
        // Handle single tap gestures
        val screenWidth = resources.displayMetrics.widthPixels/2
        // screenWidth holds half the display width. On a 1080 px wide display, a tap at x 300 is
        // below 540 and triggers the previous button, while x 700 triggers next; each button
        // listener then submits its own TAP_LEFT or TAP_RIGHT response.
        val event = e.x
        if ( event < screenWidth){
            // Left
            binding.btnPrevious.callOnClick()
        } else {
            // Right
            binding.btnNext.callOnClick()
        }

        return true
    }

    /**
     * Gives the segmented bar one segment per slide, each with a duration in milliseconds. An
     * image slide, judged by its asset URL, lasts 15 000 ms. For other slides the asset map entry
     * for the path without its query string decides: type "vid" with d = 8 gives 8 000 ms, and any
     * other type or a missing entry gives 15 000 ms. With no slides the bar is left as it was.
     */
    private fun setupProgressBar() {

        Logger.log("Slide Sizes", slides.size.toString())
        Logger.log("Slide Sizes", slides.toString());
        val duration = slides.map { slide ->
            if (!isImage(NudgeSessionData.baseAssetUrl+slide.props.asset)) {
                Logger.log("", NudgeSessionData.baseAssetUrl+slide.props.asset)
                val updatedUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))
                if (updatedUrl != null) {
                    Logger.log("Updated Assets1", updatedUrl.toString())
                    Logger.log("Updated Assets", JsonUtils.getString("f", updatedUrl).toString())
                    if (JsonUtils.getString("t", updatedUrl) == "vid") JsonUtils.getInt("d", updatedUrl)?.times(1000)!!.toLong() else 15000L
                } else {
                    15000L
                }
            } else {
                15000L
            }
        }
        Logger.log("Slide duration", duration.toString());
        // Set the number of segments based on your slides

        if(slides.size > 0) {
            Logger.log("Slide duration1", duration.toString());
            binding.segmentProgressBar.setSegmentCount(slides.size)
            binding.segmentProgressBar.setAnimationDurations(duration.toTypedArray())
            binding.segmentProgressBar.resetProgress()
        }
    }

    /**
     * Render a slide and set up its image or video asset.
     *
     * Loads the story preview image, title and subtitle, renders the slide's
     * widgets into the page builder container, and resolves the final asset URL
     * from the cached asset map.
     *
     * Behavior:
     * - If the asset is an image (`.jpg`, `.jpeg`, `.png`, etc.), the image view is shown.
     * - Otherwise the media player view is shown and the video is played through a caching `ExoPlayer`.
     *
     * Also submits an "OPENED" response for the slide.
     *
     * @param slide The slide object representing the media item.
     */
    private fun loadMedia(slide: Component){

        // Any failure while rendering is caught at the end and logged with the "Story1" tag
        // instead of being thrown.
        try {

            Logger.log("LoadingData", slide.toString())

            // Refreshes flatmap for index1 so the payload handed to the builder matches the story
            // on screen.
            this.flatmap =  JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getObject("fwi", it) } ?: JSONObject()

            // Clears the previous slide's widgets before the new ones are rendered.
            binding.flPageBuilder.removeAllViews()

            // Story header: the preview image, title and subtitle come from props of the tree
            // entry at index1, with an empty string when a value is missing.
            Glide.with(this)
                .load(AssetUrlResolver.resolveAssetUrl( JsonUtils.getObject("props", root.get(index1))?.let { JsonUtils.getString("asset", it) } ?:""))
                .into( binding.ivStoryPreview)

            Logger.log("LoadingData", "2")
            binding.storyTitle.text = JsonUtils.getObject("props", root.get(index1))?.let { JsonUtils.getString("title", it) } ?: ""
            binding.storySubTitle.text = JsonUtils.getObject("props", root.get(index1))?.let { JsonUtils.getString("subTitle", it) } ?: ""

            // The builder gets slides[currentSlideIndex] as JSON. Every caller passes that same
            // element as slide, so both describe one slide.
            val updatedJson = Gson().toJson(slides[currentSlideIndex])
            Logger.log("LoadingData", updatedJson.toString())
            NudgeSessionData.applicationContext?.let { ScaleUtils.updateScaleFactors(it) }
            // All six click handlers work the same way. When the repository has user details,
            // clickEvaluter evaluates the target with the event name CTA_CLICKED, and the click is
            // then recorded through ctaClick whether or not user details exist.
            KinesysUiBuilder().render(
                uiComponents = updatedJson,
                context = NudgeSessionData.context!!,
                containerView = binding.flPageBuilder,
                buttonClickHandler = { buttonId, clicktype, target, wtype ,isredircet->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails
                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }
                    ctaClick(buttonId,wtype,clicktype,target)
                },
                textClickHandler = { textId, clicktype, target, wtype ,isredircet->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails
                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }
                    ctaClick(textId,wtype,clicktype,target)
                },

                imageClickHandler = { imageId, clicktype, target, wtype ,isredircet->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails
                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }
                    ctaClick(imageId,wtype,clicktype,target)
                },

                containerClickHandler = { containerId, clicktype, target, wtype ,isredircet->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails
                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }
                    ctaClick(containerId,wtype,clicktype,target)
                },
                timerClickHandler = { id, clicktype, target, wtype ,isredircet->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails
                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }

                    ctaClick(id,wtype,clicktype,target)
                },

                swipeClickHandler = { swipeId, clicktype, target, wtype, isredircet ->
                    val currentUserDetails = NudgeCentralRepository.requireInstance().userDetails

                    if (currentUserDetails != null) {
                        clickEvaluter(target, clicktype, "CTA_CLICKED", null, null, null, currentUserDetails, null, null, isredircet)
                    }
                    ctaClick(swipeId, wtype, clicktype, target)
                },

                _taskId = JsonUtils.getString("id", jsonObject).toString(),
                _taskName = JsonUtils.getObject("vars", jsonObject)?.let { JsonUtils.getString("s_title", it) }.toString(),
                _rootId = JsonUtils.getString("id", root.get(index1)).toString(),
                _rootName = JsonUtils.getString("name", root.get(index1)).toString(),
                payload = flatmap,
                rootJson = root.get(index1),
            )
            // The previous player is stopped and released on every slide change.
            // loadVideoIntoMediaPlayer builds a new one for a video slide, while on an image slide
            // the released player stays in the field.
            player.stop()
            player.release()
            binding.tvCtaText.text = ""
            Logger.log("SLIDE URL", slide.props.asset)
            binding.btnSwipeUp.visibility = View.INVISIBLE
            // The asset map is keyed by the asset path without its query string: for example,
            // "media/clip.mp4?v=2" is looked up as "media/clip.mp4". Its "f" field, when present,
            // replaces the path.
            val newUrl = NudgeCentralRepository.requireInstance().getAsset(slide.props.asset.substringBefore("?"))?.let { JsonUtils.getString("f", it) }

            if (newUrl != null) {
                Logger.log("NewUrl",newUrl)
            }

            var assetUrl = ""
            if (newUrl != null){
                assetUrl = AssetUrlResolver.resolveAssetUrl(newUrl)
            }else{
                assetUrl = AssetUrlResolver.resolveAssetUrl(slide.props.asset)
            }
            // A GIF asset always uses its own path and ignores any mapped "f" value.
            if (slide.props.asset.contains(".gif")){
                assetUrl = AssetUrlResolver.resolveAssetUrl(slide.props.asset)
            }
            // The media kind is judged from the final URL's extension, so an asset mapped to an
            // image URL is shown as an image.
            if (isImage(assetUrl)){
                binding.storyImageView.visibility = View.VISIBLE
                binding.storyMediaPlayer.visibility = View.GONE
                // objectFit "cover" crops the image to fill the view; any other value fits the
                // whole image inside it.
                if (slide.props.objectFit == "cover"){
                    binding.storyImageView.scaleType = (ImageView.ScaleType.CENTER_CROP)
                }else{
                    binding.storyImageView.scaleType = (ImageView.ScaleType.FIT_CENTER)
                }
                // No new load starts once the fragment is being removed or is detached, or once
                // its activity is finishing or destroyed.
                if (!(isRemoving || isDetached || requireActivity().isFinishing || requireActivity().isDestroyed)) {
                    // Only the newest fetch may set the image: the earlier job is cancelled, and
                    // because withContext checks for cancellation, a cancelled job does not reach
                    // setImageDrawable.
                    imageJob?.cancel()
                    imageJob = CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // Fetch the image off the main thread, then show it
                            val drawable = Glide.with(this@StoryFragment).load(assetUrl).submit().get()
                            withContext(Dispatchers.Main) {
                                binding.storyImageView.setImageDrawable(drawable)
                            }
                        } catch (e: Exception) {
                            Logger.log("Exception", e.message.toString())
                        }
                    }
                }

            }else{
                // For video, "cover" switches the player view to fill mode; for any other value
                // the view's resize mode is left as it is.
                if (slide.props.objectFit == "cover"){
                    binding.storyMediaPlayer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL)
                }
                binding.storyMediaPlayer.setUseController(false)
                binding.storyMediaPlayer.visibility = View.VISIBLE
                binding.storyImageView.visibility = View.GONE
                if (!(isRemoving || isDetached || requireActivity().isFinishing || requireActivity().isDestroyed)) {
                    loadVideoIntoMediaPlayer(assetUrl)
                }
            }
            // Every loaded slide is reported as OPENED, with the same fields as the navigation
            // responses.
            val rewardsArray = JSONArray()
            // Builds the OPENED payload from explicit arguments rather than fields; it is called
            // once, just below.
            fun buildRewardPayload(data: JSONObject, root: ArrayList<JSONObject>, index: Int, currentSlideIndex: Int, slides: List<Component>): HashMap<String, Any?> {
                return hashMapOf(
                    "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index) }
                        ?.let { JsonUtils.getString("id", it) } ?: ""),
                    "variant_id" to (JsonUtils.getInt("variant_id", root.get(index)) ?: -1),
                    "widget_id" to slides[currentSlideIndex].id,
                    "answers" to JSONArray(),
                    "action" to "OPENED"
                )
            }

            val payload = buildRewardPayload(
                data = data,
                root = root,
                index = index1,
                currentSlideIndex = currentSlideIndex,
                slides = slides
            )

            val rewardsJson = JSONObject()
            for ((key, value) in payload) {
                if (value is List<*>) rewardsJson.put(key, JSONArray(value)) else rewardsJson.put(key, value)
            }
            rewardsArray.put(rewardsJson)
            // Both callbacks are empty, so the outcome of the OPENED submission is ignored.
            NudgeCentralRepository.requireInstance().submitResponse(taskId, rewardsArray, object : ResponseHandler {
                override fun onSuccess(rewards: Response?) {
                }

                override fun onFailure(error: String) {
                }
            })

        } catch (e: Exception) {
            BuilderExceptionLogger.logException(e, "Story1")
        }


    }

    /**
     * Open the given URL in a bottom sheet web view, pausing the story while it is shown.
     *
     * @param url The URL to load.
     */
    private fun onSwipeUp(url: String) {
        // The story is paused while the sheet is open and resumed by the dismiss listener at the
        // end.
        binding.segmentProgressBar.pauseAnimation()
        player.pause()
        Logger.log("Swipe Up", "Detected")
        try {
            // Closing through the sheet's close icon also runs the dismiss listener, so playback
            // resumes either way.
            val bottomSheetDialog = BottomSheetDialog(NudgeSessionData.context!!)
            val bottomSheetView = layoutInflater.inflate(R.layout.webview_bottomsheet_view, null)
            bottomSheetView.findViewById<ImageView>(R.id.btn_close)!!.setOnClickListener {
                bottomSheetDialog.dismiss()
            }
            // The sheet is the screen height minus a 20 dp top margin: on a 2400 px screen at
            // density 3, the margin is 60 px and the sheet is 2340 px tall.
            val screenHeight = resources.displayMetrics.heightPixels
            val topMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, resources.displayMetrics).toInt()
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenHeight - topMargin)
            layoutParams.setMargins(0, topMargin, 0, 0)
            bottomSheetView.layoutParams = layoutParams
            bottomSheetDialog.setContentView(bottomSheetView)
            bottomSheetDialog.show()
            val webView = bottomSheetView.findViewById<WebView>(R.id.webview_bottom_sheet)!!
            // JavaScript is enabled for the loaded page, and a plain WebViewClient keeps link
            // navigation inside this WebView.
            webView.settings.javaScriptEnabled = true
            webView.settings.builtInZoomControls = false
            webView.webViewClient = WebViewClient()
            webView.loadUrl(url)
            // Dismiss the sheet on a downward fling while the page is scrolled to the top
            val gestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                    // e1 can be null, so it is checked first. The page must be at its very top,
                    // and the finger must move down more than swipeThreshold pixels.
                    if (e1 != null && e2.y - e1.y > swipeThreshold && webView.scrollY == 0) {
                        bottomSheetDialog.dismiss()
                        return true
                    }
                    return false
                }
            })
            webView.setOnTouchListener { _, event ->
                gestureDetector.onTouchEvent(event)
                // Returning false lets the WebView still scroll and handle the touch after the
                // detector has seen it.
                false
            }
            bottomSheetDialog.setOnDismissListener {
                binding.segmentProgressBar.resumeAnimation()
                player.play()
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilderUtils.createBuilder("Unable to open Drawer: ERROR "), "")
        }
    }

    /**
     * Handle a click action according to its click type.
     *
     * Deeplink and external targets pause the story and navigate; root targets are split into
     * a root id and query parameters and opened; event targets are dispatched as events.
     * When [closeRoot] is true, the fragment is destroyed and playback released.
     */
    fun clickEvaluter(
        target: String,
        mode: String,
        event: String,
        rewards: JSONArray?,
        taskDetails: JSONObject?,
        eventProperty: HashMap<String, Any>?,
        userDetails: UserDetails,
        destinationRoot: String?,
        taskStatus: JSONObject?,
        closeRoot: Boolean?
    ) {
        Logger.log("Navigating", target)
        // mode is matched against the string values of CLICK_TYPE; any other mode only reaches the
        // closeRoot check.
        when (mode) {
            CLICK_TYPE.DEEPLINK.value -> {
                // Deeplinks and external links pause the bar and the video before leaving, so the
                // story does not advance in the background.
                binding.segmentProgressBar.pauseAnimation()
                player.pause()
                NavigationUtils.openUrl(target, mode)
            }
            CLICK_TYPE.EXTERNAL.value -> {
                binding.segmentProgressBar.pauseAnimation()
                player.pause()
                NavigationUtils.openUrl(target, mode)
            }
            CLICK_TYPE.ROOT.value -> {
                // Example: target "offers?tab=2&src=story" gives rootId "offers" and params tab =
                // 2 as an Int and src = "story" as a String. A pair without exactly one "=", such
                // as "flag" or "a=b=c", is skipped, and with no "?" params stays empty.
                val parts = target.split("?")
                val rootId = parts[0]
                val params = HashMap<String, Any>()
                if (parts.size > 1) {
                    for (param in parts[1].split("&")) {
                        val keyValue = param.split("=")
                        if (keyValue.size == 2) {
                            val value = keyValue[1]
                            params[keyValue[0]] = value.toIntOrNull() ?: value
                        }
                    }
                }
                // dispatchInternalTrack runs only when the repository has userDetails.
                if (NudgeCentralRepository.requireInstance()?.userDetails != null) {
                    NavigationUtils.dispatchInternalTrack(taskDetails, event, rewards, taskStatus, eventProperty, userDetails, rootId, params)
                }
            }
            CLICK_TYPE.EVENT.value -> {
                NavigationUtils.trackEvent(target)
            }
            // CB clicks need no action here.
            CLICK_TYPE.CB.value -> {
            }
        }
        // closeRoot is nullable, and only an explicit true closes. The back-stack pop and player
        // release are wrapped, so a detached fragment only logs the error.
        if (closeRoot == true) {
            try {
                requireActivity().supportFragmentManager.popBackStack()
                player.stop()
                player.release()
            } catch (e: Exception) {
                BuilderExceptionLogger.logException(e, "Error")
            }
        }
    }

    /**
     * Submit a "CTA_CLICKED" response for the clicked widget.
     *
     * @param buttonId Id of the clicked widget.
     * @param wtype Widget type.
     */
    fun ctaClick(buttonId: String, wtype: Int, target: String = "NA", clicktype: String = "NA") {
        HashMap<String, Any>().apply {
            "CLICK_TYPE" to clicktype
            "TARGET" to target
            "TASK_ID" to taskId
            "WIDGET_ID" to buttonId
        }
        // The response is only sent while index1 lies inside the "root" array; with 3 stories,
        // index1 0 to 2 submits and any larger index sends nothing. Unlike the navigation
        // responses, it names the clicked widget rather than the slide and adds "wt", the widget
        // type.
        if (index1 < (JsonUtils.getArray("root", data)?.length() ?: 0)) {
            val responseArray = JSONArray()
            val response = hashMapOf<String, Any?>(
                "root_id" to (JsonUtils.getArray("root", data)?.let { JsonUtils.getObjectAt(it, index1) }?.let { JsonUtils.getString("id", it) } ?: ""),
                "variant_id" to (JsonUtils.getInt("variant_id", root.get(index1)) ?: -1),
                "widget_id" to buttonId,
                "wt" to wtype,
                "answers" to JSONArray(),
                "action" to "CTA_CLICKED"
            )
            responseArray.put(JSONObject().apply {
                for ((key, value) in response) {
                    if (value is List<*>) put(key, JSONArray(value)) else put(key, value)
                }
            })
            NudgeCentralRepository.requireInstance().submitResponse(taskId, responseArray, object : ResponseHandler {
                override fun onSuccess(rewards: Response?) {
                }

                override fun onFailure(error: String) {
                }
            })
        }
    }

    /**
     * Loads and plays a video from the provided URL using a caching-enabled media player.
     * This method uses a CacheDataSource.Factory to cache video data,
     * starts playback when ready, and loops the video continuously.
     *
     * @param videoUrl The URL of the video to load and play.
     */
    private fun loadVideoIntoMediaPlayer(videoUrl: String) {

        // Adjust player-related parameters
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5000, // Min Buffer 5 sec
                10_000, // Max Buffer 10 sec
                5000,  // Playback Buffer 5 sec
                2000  // Rebuffer Buffer
            )
            .setTargetBufferBytes(1000000)
            .build()

        // Prepare ExoPlayer instance
        player = ExoPlayer.Builder(NudgeSessionData.context!!)
            .setLoadControl(loadControl)
            .build()

        // DefaultDataSource serves network as well as local URIs as the upstream behind the cache.
        val defaultHttpDataSourceFactory = DefaultDataSource.Factory(NudgeSessionData.context!!)

        // Reads go through the cache held by VideoComponent.CacheHolder, so data cached earlier is
        // served from disk. FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache
        // error instead of failing.
        val cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(VideoComponent.CacheHolder.getCache(NudgeSessionData.context!!))
            .setUpstreamDataSourceFactory(defaultHttpDataSourceFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

        // The view is bound to the new player before playback starts.
        binding.storyMediaPlayer.player = player

        val videoUri = Uri.parse(videoUrl)
        val mediaItem = MediaItem.fromUri(videoUri)

        // MediaSource using our CacheDataSourceFactory
        val mediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
            .createMediaSource(mediaItem)

        // The source must be set before prepare, which loads whatever source is set at that
        // moment.
        player.setMediaSource(mediaSource)
        player.prepare()
        // playWhenReady starts playback as soon as enough is buffered after prepare.
        player.playWhenReady = true

        // REPEAT_MODE_ONE loops the single video until the slide changes.
        player.repeatMode = Player.REPEAT_MODE_ONE

        // Fills the cache with the whole file in parallel with playback, using the same factory
        // and therefore the same cache.
        cacheRemainingVideo(videoUrl, cacheDataSourceFactory)
    }

    /**
     * Cache the whole video on a background thread, printing the progress.
     */
    private fun cacheRemainingVideo(url: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        // Runs on a plain thread because CacheWriter.cache blocks until the whole resource is
        // written.
        Thread {
            try {
                val dataSpec = DataSpec(Uri.parse(url))
                // Progress example: 500 000 of 2 000 000 bytes prints 25%. Any exception is
                // printed and ends the thread without affecting playback.
                CacheWriter(cacheDataSourceFactory.createDataSource(), dataSpec, null) { requestLength, bytesCached, _ ->
                    println("Caching progress: " + (bytesCached * 100 / requestLength).toInt() + "%")
                }.cache()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }

    /**
     * Check if the given URL points to an image type.
     *
     * Matches extensions: .jpg, .jpeg, .png, .bmp, .gif, .avif, .webp.
     *
     * @param url The asset URL to check.
     * @return True if the URL is likely an image.
     */
    private fun isImage(url: String): Boolean {
        // Substring match that ignores case, so "photo.JPEG?w=1" counts as an image even with a
        // query string after the extension.
        val imageExtensions = listOf(".jpg", ".jpeg", ".png", ".bmp", ".gif", ".avif", ".webp")
        for (extension in imageExtensions) {
            if (url.contains(extension, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * Animate a view slide-in from the right.
     *
     * Starts the view offscreen to the right and animates it into view.
     * Used during story page transitions.
     *
     * @param view The view to animate.
     */
    fun slideInFromRight(view: View) {
        // The view jumps one full width to the right and decelerates back to 0 over 250 ms; before
        // layout its width is 0, so there is no visible movement.
        view.translationX = view.width.toFloat() // Start off-screen to the right
        view.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(view, "translationX", 0f)
        animator.duration = 250 // Adjust the duration as needed
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    /**
     * Animate a view slide-in from the left.
     *
     * Starts the view offscreen to the left and animates it into view.
     * Typically used for backward navigation transitions.
     *
     * @param view The view to animate.
     */
    fun slideInFromLeft(view: View) {
        // Mirror of slideInFromRight: the start offset is one width to the left, with the same 250
        // ms decelerating return to 0.
        view.translationX = -view.width.toFloat() // Start off-screen to the left
        view.visibility = View.VISIBLE
        val animator = ObjectAnimator.ofFloat(view, "translationX", 0f)
        animator.duration = 250  // Duration of the animation
        animator.interpolator = DecelerateInterpolator()
        animator.start()
    }

    /**
     * Handle back-button press or fragment dismissal.
     *
     * Pops the fragment from the back stack, stops playback and dispatches the dismiss event.
     */
    override fun onDestroyView() {
        // Removes the "timerCompleted" receiver registered in onCreateView so it no longer reaches
        // the binding.
        messageReceiver?.let { LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(it) }
        messageReceiver = null
        // Stops any image fetch that is still waiting to post to the old view.
        imageJob?.cancel()
        player.release()
        super.onDestroyView()
    }

    /**
     * Shared exit path for the close button, the end of the last story and swipes past either end.
     * It pops the activity's back stack, stops and releases the player, and dispatches the dismiss
     * callback with the campaign id.
     */
    private fun onBackPressed() {
        requireActivity().supportFragmentManager.popBackStack()
        player.stop()
        player.release()
        val callbackData = HashMap<String, Any>()
        callbackData["CAMPAIGN_ID"] = taskId
        callbackData["CAMPAIGN_TYPE"] = "STORY"
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_EXPERIENCE_DISMISS.name,
                callbackData )
        )

    }

    /**
     * Display a confetti animation.
     *
     * Uses LottieAnimationView to show an overlay animation and listens for animation end.
     */
    fun showConfetti(context: Context?) {
        // Shows the Lottie overlay, plays it, and hides it with GONE when the animation ends.
        with(binding.lottieAnimation) {
            visibility = View.VISIBLE
            addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = View.GONE
                }
            })
            playAnimation()
        }
    }
    companion object {
        /**
         * Create a new instance of the StoryFragment.
         *
         * @param index Index of the starting story in the data array.
         * @param data JSON string of the full set of stories and variants.
         * @return A configured StoryFragment instance.
         */
        // Factory method to create a new instance with arguments
        @JvmStatic
        fun newInstance(index: Int, data: String) =
            StoryFragment().apply {
                // Stores the start index and the raw JSON under the keys that onCreate reads.
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, index)
                    putString(ARG_PARAM2, data)
                }
            }
    }

}
