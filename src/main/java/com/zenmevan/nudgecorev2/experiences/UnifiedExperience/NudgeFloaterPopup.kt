/*
 * Shows a draggable floating media popup built from a JSON display config and keeps at most one
 * popup per task and display key while it is alive. The constructor reads the props, claims a key
 * in NudgeSessionData.floaterMap, resolves the asset, starts an optional auto-dismiss timer, ties
 * teardown to the owner's lifecycle, and then calls show. show stacks a MediaFloaterView, a
 * transparent touch overlay and mute, expand and close buttons in a rounded FrameLayout, then
 * opens a PopupWindow. The overlay's listener drags the window, or on a tap it expands it and
 * forwards the tap to the media view. Each shown close path ends in the companion dismiss, which
 * uses popupWindow being non-null as its "still showing" flag.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * context is cast to LifecycleOwner in init and to Activity in show and the expand click, so it
 * must be both. When rootData has an "id", it must also hold a "props" object, because
 * getJSONObject throws if "props" is absent.
 */
class NudgeFloaterPopup(
    val taskId:String,
    val context: Context,
    val rootData: JSONObject,
    val customData: HashMap<String,String>,
    val completeJSON: JSONObject
    ) {

    companion object {
        /**
         * Reports the dismissal, frees the floaterMap key so the same display can show again, then
         * tears down the view and window. The fields are nulled, so a later call (a timeout after
         * a close, or a duplicate popup that was never shown) does nothing.
         */
        fun dismiss(nudgeBottomSheet:NudgeFloaterPopup,reason:String?=null, submittedWithoutShow: Boolean=false){
            Log.d("NudgeFloaterPopup","Dismiss floater")
            // A duplicate instance never creates a window, so this early return also stops it from
            // removing the floaterMap key that belongs to the popup that is actually showing.
            if (nudgeBottomSheet.popupWindow == null) return

            val eventData = HashMap<String, Any>()
            eventData["CAMPAIGN_ID"] = JsonUtils.getString("id",nudgeBottomSheet.completeJSON).toString()
            eventData["CAMPAIGN_NAME"] = JsonUtils.getObject("vars",nudgeBottomSheet.completeJSON)?.let { JsonUtils.getString("s_title", it) }.toString()
            eventData["DISPLAY_ID"] = JsonUtils.getString("id",nudgeBottomSheet.rootData).toString()
            eventData["DISPLAY_NAME"] = JsonUtils.getString("name",nudgeBottomSheet.rootData).toString()
            eventData["DISPLAY_TYPE"] = "FLOATER"
            NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_DISMISS.name,eventData))
            // submittedWithoutShow suppresses only the reporter call. The NUDGE_EXPERIENCE_DISMISS
            // callback above is still dispatched.
            if (!submittedWithoutShow)EventReporter.reportDismissed(nudgeBottomSheet.rootData.toString(),nudgeBottomSheet.completeJSON.toString(),reason)
            // The key is built the same way as in init, taskId followed by the display id, so it
            // matches the entry added there.
            NudgeSessionData.floaterMap.remove(nudgeBottomSheet.taskId.plus(JsonUtils.getString("id",nudgeBottomSheet.rootData)))
            // The media view is released before its window is dismissed, and both fields are
            // nulled afterwards so later dismiss calls return early.
            nudgeBottomSheet.floaterView?.release()
            nudgeBottomSheet.popupWindow?.dismiss()
            nudgeBottomSheet.popupWindow = null
            nudgeBottomSheet.floaterView = null
        }
    }

    /**
     * Non-null only between a successful show and dismiss. Both dismiss and the touch listener
     * depend on this.
     */
    private var popupWindow: PopupWindow?=null
    private var floaterView: MediaFloaterView?=null
    /**
     * Starts false, but show triggers one programmatic mute click, so the popup actually starts
     * muted.
     */
    private var isMuted=false
    private var isExpanded=false
    private var expandButton: ImageView? = null
    /**
     * Stays IMAGE unless the repository entry for the asset has type "vid".
     */
    var assetType: MediaFloaterView.MediaType2 = MediaFloaterView.MediaType2.IMAGE
    var assetUrl: String = ""
    /**
     * The 300 and 400 defaults are replaced in init only when the popup is going to be shown. A
     * missing constWidth or constHeight scales 0 instead.
     */
    var width: Int = 300
    var height: Int = 400
    /**
     * props.thumbnailRoundness scaled as a width, in pixels. Used for the background, for the
     * outline clip and for the collapsed state.
     */
    var cornerRadius: Int =0
    private var showExpandedButton:Boolean=false
    private var showVideoControls:Boolean=false

    init {
        // If props or thumbnailRoundness is missing, the radius is 0 and the corners are square.
        cornerRadius = ScaleUtils.scaleWidth(JsonUtils.getObject("props",rootData)?.let { JsonUtils.getInt("thumbnailRoundness", it) } ?: 0,context,false)
        var onClicks= JsonUtils.getObject("props",rootData)?.let { JsonUtils.getObject("onClicks", it) }
        showExpandedButton=JsonUtils.getObject("props",rootData)?.let { JsonUtils.getBoolean("showExpandedButton", it) } ?: false
        showVideoControls=JsonUtils.getObject("props",rootData)?.let { JsonUtils.getBoolean("showVideoControls", it) } ?: false

        // Dismisses the floater after the configured duration (in seconds)
        CoroutineScope(Dispatchers.IO).launch {
            // With no props or no duration there is no timer. For example, duration 5 waits 5000
            // ms. The timer also starts for duplicate instances; their dismiss returns at once.
            var duration=JsonUtils.getObject("props",rootData)?.let { JsonUtils.getInt("duration", it) }
            if (duration == null) return@launch
            val delayMillis = duration * 1000L
            delay(delayMillis)
            // dismiss touches views and the window, so it is switched back to the main thread
            // after the IO delay.
            withContext(Dispatchers.Main) {
                dismiss(this@NudgeFloaterPopup)
            }
        }

        Logger.debug("NudgeFloaterPopup", "NudgeFloaterPopup ${rootData}")
        // A missing display id, or a key already present for this taskId and id, skips everything
        // below. That instance then has no window and no lifecycle observer.
        if (JsonUtils.getString("id",rootData)!=null&&!NudgeSessionData.floaterMap.containsKey(taskId.plus(JsonUtils.getString("id",rootData)))){
            NudgeSessionData.floaterMap.put(taskId.plus(JsonUtils.getString("id",rootData)),taskId.plus(JsonUtils.getString("id",rootData)))
            var asset=""
            // constWidth and constHeight are stored as strings and parsed with toInt. A
            // non-numeric value throws NumberFormatException here, after the key is already in
            // floaterMap.
            this.width = ScaleUtils.scaleWidth(JsonUtils.getString("constWidth",rootData.getJSONObject("props"))?.toInt() ?: 0,context,false)
            this.height = ScaleUtils.scaleHeight(JsonUtils.getString("constHeight",rootData.getJSONObject("props"))?.toInt() ?: 0,context,false)
            asset=JsonUtils.getString("asset",rootData.getJSONObject("props")) ?: ""
            // The lookup ignores any query part. For example, "clip.mp4?v=2" is looked up as
            // "clip.mp4". When an entry exists, its "f" value replaces the asset; otherwise the
            // raw asset string is resolved.
            NudgeCentralRepository.requireInstance()?.getAsset(asset.substringBefore("?"))?.let {
                Logger.debug("Updated Assets1", it.toString())
                Logger.debug("Updated Assets", JsonUtils.getString("f",it).toString())
                asset = JsonUtils.getString("f",it).toString()
                if (JsonUtils.getString("t",it).orEmpty()=="vid") {
                    assetType = MediaFloaterView.MediaType2.VIDEO
                    var thumbnailurl=JsonUtils.getString("tn",it)
                }
            }

            // assetUrl and assetType must be set before show, because show passes them to
            // MediaFloaterView.
            val url = AssetUrlResolver.resolveAssetUrl(asset)
            assetUrl = url

            // This throw also happens after the floaterMap key was added, so that key stays until
            // something else removes it.
            val lifecycleOwner = context as? LifecycleOwner
                ?: throw IllegalArgumentException("Context does not provide a LifecycleOwner")

            // Destroying the owner closes the window and releases the media. If the popup was
            // already closed, the dismiss guard makes this call do nothing.
            lifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onDestroy(owner: LifecycleOwner) {
                    dismiss(this@NudgeFloaterPopup)
                    super.onDestroy(owner)
                }
            })

            // Runs last because show reads width, height, cornerRadius, assetType and assetUrl,
            // which are set above.
            show()
        }
    }

    private fun show() {
        Logger.debug("NF","lOADING iMAGE")
        // A single oval drawable with semi-transparent black fill is shared as the background of
        // all three buttons.
        val roundDrawable=GradientDrawable().apply {
            shape=GradientDrawable.OVAL
            setColor(Color.argb(0x66, 0, 0, 0))
        }

        // x and y are read as the popup's centre in unscaled units. After scaling, half the size
        // is subtracted to get the top-left corner. For example, a scaled x of 500 with width 300
        // gives left 350.
        var x=JsonUtils.getString("x",rootData.getJSONObject("props"))?.toInt() ?: 0
        var y=JsonUtils.getString("y",rootData.getJSONObject("props"))?.toInt() ?: 0
        y=ScaleUtils.scaleHeight(y,context,false)
        x=ScaleUtils.scaleWidth(x,context,false)

        x=x-(width/2)
        y=y-(height/2)

        // clipToOutline with the rounded outline clips the media view to the same corners as the
        // background.
        val contentView = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                this.cornerRadius = this@NudgeFloaterPopup.cornerRadius.toFloat() // Corner radius in pixels
            }

            // Ensure the outline clipping respects the rounded corners
            outlineProvider = object : android.view.ViewOutlineProvider() {
                override fun getOutline(view: View, outline: android.graphics.Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadius.toFloat())
                }
            }
            clipToOutline = true
        }
        // Initialize media view
        val mediaView = MediaFloaterView(context, assetType, assetUrl, width, height,rootData,customData,completeJSON,this@NudgeFloaterPopup)
        floaterView = mediaView
        mediaView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        // This transparent layer is added after the media view, so it sits above it and receives
        // taps and drags first. The buttons are added later still, so they sit above the layer.
        val clickableLayout = FrameLayout(context).apply {
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.TRANSPARENT) // Ensure transparent background
        }

        // The mute and unmute icon keys come from the repository's getSaData. requireInstance()!!
        // throws if no repository instance exists.
        val muteButton = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            background=roundDrawable
            var mute=NudgeCentralRepository.requireInstance()!!.getSaData()?.let { JsonUtils.getString("mute", it) }.orEmpty()
            var unmute=NudgeCentralRepository.requireInstance()!!.getSaData()?.let { JsonUtils.getString("unmute", it) }.orEmpty()

            Log.d("NudgeFloaterPopup", AssetUrlResolver.resolveAssetUrl(mute))
            // Each click flips isMuted, reloads the matching icon at 35×35 and mutes or unmutes
            // the media. Without showVideoControls, the button hides itself on the first click,
            // which is the programmatic one in show.
            setOnClickListener {
                isMuted = !isMuted
                var url = if (isMuted) mute else unmute
                Glide.with(context)
                    .load(AssetUrlResolver.resolveAssetUrl(url))
                    .override(35, 35)
                    .fitCenter()
                    .into(this)

                if (isMuted) {
                   floaterView?.mute()
                } else {
                    floaterView?.unmute()
                }

                if (!showVideoControls){
                    visibility=View.GONE
                }
            }
        }
        contentView.addView(mediaView)
        clickableLayout.visibility=View.VISIBLE
        contentView.addView(clickableLayout)

        // The button sizes and margins are raw pixels and are not scaled.
        val muteLayoutParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.TOP or Gravity.START
            marginStart = 10// Adjust as needed
            topMargin = 10 // Adjust as needed
        }



        // Create and set up the expand/collapse button
        val expandButton = ImageView(context).apply {
            // The expand icon is fetched from the same getSaData source as the mute icons.
            var expand=NudgeCentralRepository.requireInstance()!!.getSaData()?.let { JsonUtils.getString("expand", it) }.orEmpty()
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(context)
                .load(AssetUrlResolver.resolveAssetUrl(expand))
                .override(35, 35) // Adjust as needed
                .into(this)
            background=roundDrawable
            setOnClickListener {

                // The display metrics are read on every click but are only used by the expand
                // branch.
                val displayMetrics =(this.context as Activity).getResources().getDisplayMetrics()

                // Collapsing restores the x and y computed when show ran, not the position reached
                // by dragging, so the popup jumps back to where it first appeared.
                if (isExpanded) {
                    val dpWidth = this@NudgeFloaterPopup.width
                    val dpHeight = this@NudgeFloaterPopup.height

                    // Update the popup size

                    popupWindow?.update(x, y, dpWidth, dpHeight)
                    // After a collapse the background is solid black with rounded corners, unlike
                    // the uncoloured rounded background used at first.
                    val collapsedDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.BLACK) // Solid black background
                        cornerRadius = this@NudgeFloaterPopup.cornerRadius.toFloat()
                    }

                    // Apply the custom drawable to the content view
                    contentView.background = collapsedDrawable

                    // Update the outline provider for clipping
                    contentView.outlineProvider = object : android.view.ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: android.graphics.Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, this@NudgeFloaterPopup.cornerRadius.toFloat())
                        }
                    }

                    contentView.visibility= View.VISIBLE
                    this.visibility = if (showExpandedButton) View.VISIBLE else View.GONE

                    clipToOutline=true

                    // Restoring the overlay brings back dragging and tap-to-expand, which are off
                    // while the popup is expanded.
                    clickableLayout.visibility=View.VISIBLE
                    floaterView!!.hidePageBuilder()
                    isExpanded = false
                } else {
                    // Expanding posts isFullScreenVisible and dispatches NUDGE_EXPERIENCE_EXPANDED
                    // with the same five fields that dismiss reports.
                    NudgeSessionData.isFullScreenVisible.postValue(true)

                    var eventData = HashMap<String,Any>()
                    eventData["CAMPAIGN_ID"] = JsonUtils.getString("id",completeJSON).toString()
                    eventData["CAMPAIGN_NAME"] = JsonUtils.getObject("vars",completeJSON)?.let { JsonUtils.getString("s_title", it) }.toString()
                    eventData["DISPLAY_ID"] = JsonUtils.getString("id",rootData).toString()
                    eventData["DISPLAY_NAME"] = JsonUtils.getString("name",rootData).toString()
                    eventData["DISPLAY_TYPE"] = "FLOATER"
                    NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_EXPERIENCE_EXPANDED.name,eventData))

                    // Fullscreen on click
                   val fullscreenDrawable = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.BLACK)
                        cornerRadius = 0f // No rounded corners
                    }
                    contentView.background = fullscreenDrawable
                    contentView.outlineProvider = object: ViewOutlineProvider(){
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, 0f)
                        }
                    }
                    clipToOutline = false


                    // In fullscreen the expand button is made invisible and the overlay is
                    // removed, so touches go straight to the media view and its page builder.
                    this.visibility=View.INVISIBLE
                    // The window fills the display from the top-left corner, using the metrics
                    // read above.
                    popupWindow?.update(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
                    clickableLayout.visibility=View.GONE
                    floaterView!!.showPageBuilder()
                    isExpanded = true
                }


            }

            // Hiding the button does not disable it. The touch listener still calls callOnClick,
            // so a tap expands the popup even when the button is not shown.
            if (!showExpandedButton) visibility=View.GONE

        }
        // Kept in a field so the overlay's touch listener can trigger the expand logic.
        this.expandButton = expandButton
        val expandCollapseParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            marginEnd = 10 // Adjust as needed
            bottomMargin = 10 // Adjust as needed
        }

        // Create and set up the close button
        val closeButton = ImageView(context).apply {
            var close=NudgeCentralRepository.requireInstance()!!.getSaData()?.let { JsonUtils.getString("close", it) }.orEmpty()
            Log.d("NudgeFloaterPopup", AssetUrlResolver.resolveAssetUrl(close))
            scaleType = ImageView.ScaleType.CENTER_INSIDE
            Glide.with(context)
                .load(AssetUrlResolver.resolveAssetUrl(close))
                .override(25, 25) // Adjust as needed
                .into(this)
            background=roundDrawable
            setOnClickListener {
               dismiss(this@NudgeFloaterPopup,null)
            }
            if (JsonUtils.getObject("props",rootData)?.let { JsonUtils.getBoolean("show_pb", it) }==true) {
                Log.d("NudgeFloaterPopup", "show_pb")
                visibility=View.GONE
            }
            else {
                Log.d("NudgeFloaterPopup", "show_pb else")
            }


        }

        // FILL_VERTICAL stretches the button's slot over the full height on the end side, and the
        // 60×60 size applies only where the gravity does not fill.
        val closeButtonParams = FrameLayout.LayoutParams(60, 60).apply {
            gravity = Gravity.FILL_VERTICAL or Gravity.END
            marginEnd = 10 // Adjust as needed
            topMargin = 10 // Adjust as needed
        }

        // The listener goes on the overlay, not the media view, so drags move the whole window.
        setupTouchListener(clickableLayout)

        // Add views to content layout
        contentView.addView(muteButton, muteLayoutParams)
        contentView.addView(expandButton, expandCollapseParams)
        contentView.addView(closeButton, closeButtonParams)

        // Apply initial mute state
        muteButton.callOnClick() // Trigger initial mute state based on isMuted flag
        // The callOnClick just above flipped isMuted to true, so playback begins muted.
        floaterView?.play()
        // The constructor passes focusable true, but isFocusable is then set to false before
        // showing. The window is placed at absolute decor-view coordinates because NO_GRAVITY is
        // used.
        popupWindow = PopupWindow(contentView, width, height, true).apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            isOutsideTouchable = false
            isFocusable = false
            showAtLocation((context as Activity).window.decorView, Gravity.NO_GRAVITY, x, y)
        }
    }

    /**
     * Handles drag versus tap with local state that the lambda captures, so the values persist
     * between events of one gesture.
     */
    private fun setupTouchListener(view: FrameLayout) {
        Logger.debug("NudgeFloaterPopup","setOnTouchListener with action")
        var isDragging = false
        var initialX: Float = 0.0f
        var initialY: Float = 0.0f
        var popupX = 0
        var popupY = 0
        view.setOnTouchListener { _, event ->
            Logger.debug("NudgeFloaterPopup","setOnTouchListener with action ${event.action}")
            when (event.action) {
                // Records the raw pointer position and the popup's current screen position. The
                // move deltas are applied to these values.
                MotionEvent.ACTION_DOWN -> {
                    Logger.debug("NudgeFloaterPopup","ACTION_DOWN")
                    initialX = event.rawX
                    initialY = event.rawY
                    val location = IntArray(2)
                    popupWindow?.contentView?.getLocationOnScreen(location)
                    popupX = location[0]
                    popupY = location[1]
                    isDragging = false
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = event.rawX - initialX
                    val deltaY = event.rawY - initialY
                    // Squared distance, compared against a 10px drag threshold
                    val distanceSquared = deltaY * deltaY + deltaX * deltaX
                    // The threshold is 10 pixels. A move of (6, 8) gives exactly 100 and is still
                    // a tap, while (6, 9) gives 117 and starts a drag. Once a drag starts, it
                    // lasts until the gesture ends.
                    if (!isDragging && distanceSquared > 100) {
                        isDragging = true
                    }

                    if (isDragging) {
                        popupWindow?.let {
                            // The new position is the start position plus the pointer delta, and
                            // the current window size is kept.
                            it.update((popupX + deltaX).toInt(), (popupY + deltaY).toInt(),
                                it.width, popupWindow?.height ?: 0)
                        }
                    }
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_UP ->{
                    Logger.debug("NudgeFloaterPopup","ACTION_UP")

                    // A release without a drag counts as a tap. It may expand the popup first, and
                    // then always replays the tap on the media view.
                    if (!isDragging) {
                        Log.d("NudgeFloaterPopup", "ACTION_UP false, forwarding touch")
                        val showPb = JsonUtils.getObject("props", rootData)
                            ?.let { JsonUtils.getBoolean("show_pb", it) } == true

                        // Only trigger the expand click if show_pb is false
                        if (!showPb) {
                            try {
                                // The try/catch keeps an exception from the expand logic from
                                // stopping the tap from being forwarded below.
                                expandButton?.callOnClick()
                            } catch (e: Exception) {
                                Log.e("NudgeFloaterPopup", "Error in clickHandler: ${e.message}")
                            }
                        }

                        // Always forward touch events
                        val downEvent = MotionEvent.obtain(
                            event.downTime,
                            event.downTime, // Use downTime as eventTime
                            MotionEvent.ACTION_DOWN,
                            event.x,
                            event.y,
                            event.metaState
                        )

                        // The down event is rebuilt from the up event's coordinates, and obtain
                        // copies the real up event. The overlay and the media view both fill the
                        // same parent, so these local coordinates line up.
                        val upEvent = MotionEvent.obtain(event)

                        floaterView?.dispatchTouchEvent(downEvent)
                        floaterView?.dispatchTouchEvent(upEvent)
                        // Both events come from MotionEvent.obtain, so they are recycled once they
                        // have been dispatched.
                        downEvent.recycle()
                        upEvent.recycle()
                    } else {
                        Log.d("NudgeFloaterPopup", "ACTION_UP true (drag ended)")
                    }
                    return@setOnTouchListener true
                }

            }
            // Actions other than down, move and up are not consumed.
            return@setOnTouchListener false
        }
    }


}
