/*
 * Builds a carousel container: a FrameLayout that holds a rounded background image, a horizontal
 * or vertical RecyclerView of widget pages, and a bottom progress indicator. The constructor does
 * all the setup in order. It sizes the inner list and then itself from ContainerProperties and the
 * parent's layout type, wires CarouselAdapter with the click handlers, and makes the list an
 * endless-looking paged carousel with PagerSnapHelper. It then starts any remote background load
 * and applies the rounded or bordered background drawables. The properties are kept in
 * logViewSize, and a main-thread Handler and Runnable are shared with onAttachedToWindow and
 * onDetachedFromWindow, which stop and restart the optional timed auto-scroll.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.GifRoundTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger.logError
import com.zenmevan.nudgecorev2.utility.Logger.logMessage
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import org.json.JSONObject

/**
 * Without an (Context, AttributeSet) constructor this view can only be created in code, hence the
 * suppressed lint; every handler argument is passed unchanged to CarouselAdapter, and no setup
 * happens outside init.
 */
@SuppressLint("ViewConstructor")
class ContainerView(
    context: Context,
    properties: ContainerProperties,
    parent: ViewGroup,
    containerClickListener: View.OnClickListener?,
    isMediaUrlPresent: Boolean,
    widgets: JsonArray,
    selectedIndex: Int?,
    hasHaptic: Boolean,
    haptic: JSONObject?,
    currentStep: Int,
    buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    textClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    imageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    timerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    swipeClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    _containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    pageChangeHandler: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
    root: JSONObject
): FrameLayout(context) {
    /**
     * Created once in init from the widgets array and all handlers; public so callers can reach
     * the adapter after construction.
     */
    val adapter: CarouselAdapter
    /**
     * The auto-scroll runnable and onAttachedToWindow run after init has returned, so they read
     * orientation and autoScrollDuration through this field.
     */
    private val logViewSize: ContainerProperties = properties
    private var recyclerView: RecyclerView

    /**
     * Gives callers the RecyclerView typed as ViewGroup, not this FrameLayout, so code that adds
     * or looks up children works on the carousel itself.
     */
    val linearContainer: ViewGroup
        get() = recyclerView

    /**
     * Only the initial value comes from the constructor; the background load in init reads the
     * constructor argument, so changing this later starts no new load.
     */
    var mediaEnabled: Boolean = isMediaUrlPresent

    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the callback alive
     * until the bitmap arrives.
     */
    private var backgroundTarget: Target? = null
    /**
     * Set only when autoScroll is true; while both fields are null the attach and detach hooks do
     * nothing.
     */
    private var autoScrollHandler: Handler? = null
    private var autoScrollRunnable: Runnable? = null

    init {
        // Create and configure container view
        val restView = RecyclerView(context)
        // primaryAxis becomes the width; secondaryAxis is used as the layout weight, and -1 means
        // no weight. LayoutParams.MATCH_PARENT is also -1, so assigning it below also means
        // unweighted. For a parent that is neither FrameLayout nor LinearLayout these defaults
        // stay, together with heightUnit 0, giving the RecyclerView unweighted 0x0 params.
        var primaryAxis: Int = 0
        var secondaryAxis: Int = -1

        val isHorizontalContainer = properties.orientation == "horizontal"

        // The padding goes on the RecyclerView, not on this view, so pages are inset inside the
        // container's background and border.
        restView.setPadding(
            properties.padding.left,
            properties.padding.top,
            properties.padding.right,
            properties.padding.bottom
        )
        var heightUnit = 0

        // Example: width "fixed" with constWidth 300 and height "fullHeight" gives width 300.
        // secondaryAxis is first set to MATCH_PARENT (no weight) and then to 1, so the result is
        // weight 1 and height MATCH_PARENT.
        if (parent is FrameLayout){
            if(properties.width == "fullWidth"){
                primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                secondaryAxis = 1
            }else{
                primaryAxis =  if (properties.width == "fixed")  properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                secondaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
            }
            if(properties.height == "fullHeight"){
                secondaryAxis = 1
                heightUnit = LinearLayout.LayoutParams.MATCH_PARENT

            } else {
                heightUnit =  if (properties.height == "fixed")  properties.constHeight else LinearLayout.LayoutParams.WRAP_CONTENT
            }

        } else if (parent is LinearLayout){
            // In a horizontal LinearLayout only "fullWidth" adds weight 1; the height choice never
            // changes the weight here.
            if(parent.orientation == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") {
                    primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                    secondaryAxis = 1
                } else {
                    primaryAxis =
                        if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                    secondaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                }
                if (properties.height == "fullHeight") {
                    heightUnit = LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    heightUnit =
                        if (properties.height == "fixed") properties.constHeight else LinearLayout.LayoutParams.WRAP_CONTENT
                }
            } else {
                // In a vertical LinearLayout the weight comes only from "fullHeight", matching the
                // axis that parent distributes.
                if(properties.width == "fullWidth"){
                    primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                }else{
                    primaryAxis =  if (properties.width == "fixed")  properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                }
                if(properties.height == "fullHeight"){
                    secondaryAxis = 1
                    heightUnit = LinearLayout.LayoutParams.MATCH_PARENT

                } else {
                    secondaryAxis = -1
                    heightUnit =  if (properties.height == "fixed")  properties.constHeight else LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }


        }

        /* Handle container click */
        if (properties.hasAction) {
            // The listener goes on the inner RecyclerView only, and only when hasAction is set and
            // a listener was supplied.
            containerClickListener?.let { restView.setOnClickListener(it) }
        }

        // Assign LayoutParams to the container
        val layoutParams = if (secondaryAxis != -1) {
            LinearLayout.LayoutParams(
                primaryAxis,                   // Width
                heightUnit,               // Height
                secondaryAxis.toFloat()                       // Weight
            )
        } else {
            LinearLayout.LayoutParams(primaryAxis, heightUnit)
        }
        restView.layoutParams = (layoutParams)

        recyclerView = restView

        // Create the carousel adapter
        adapter = CarouselAdapter(
            haptic,
            properties.hasLoop,
            widgets,
            context,
            selectedIndex,
            hasHaptic,
            currentStep,
            buttonClickHandler,
            textClickHandler,
            imageClickHandler,
            _containerClickHandler,
            timerClickHandler, swipeClickHandler, pageChangeHandler, root
        )

        // GONE removes the container from layout entirely, but every child is still built and any
        // background load still starts.
        if(!properties.visibility) {
            this.visibility = android.view.View.GONE
        }

        // Add container to the parent view
        var layoutParamsContainer: ViewGroup.LayoutParams
        // Second pass, this time for this FrameLayout inside its parent. It reuses primaryAxis and
        // heightUnit and overwrites their values, which is harmless because the RecyclerView
        // already received its own params above.
        var secondaryAxisRef = -1
        // secondaryAxisRef is set in this branch but the FrameLayout params built further down
        // take no weight, so only width, height, gravity and margins matter for a FrameLayout
        // parent.
        if(parent is FrameLayout){
            if(properties.width == "fullWidth"){
                primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                secondaryAxisRef = 1
            }else{
                primaryAxis =  if (properties.width == "fixed")  properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                secondaryAxisRef = -1
            }
            if(properties.height == "fullHeight"){
                logMessage("checking stepContainer", "36 f")
                heightUnit = LinearLayout.LayoutParams.MATCH_PARENT
            }else{
                if (properties.height == "fixed") {
                    logMessage("checking stepContainer", "36 f")
                    heightUnit = properties.constHeight
                    logMessage("height101", "${properties.height}")
                } else {
                    logMessage("checking stepContainer", "36 w")
                    heightUnit = LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }

        }
        else if(parent is LinearLayout){
            if(parent.getOrientation() == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") {
                    primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                    secondaryAxisRef = 1
                } else {
                    primaryAxis =
                        if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                    secondaryAxisRef = -1
                }

                if (properties.height == "fullHeight") {
                    heightUnit = LinearLayout.LayoutParams.MATCH_PARENT
                } else if (properties.height == "fixed") {
                    logMessage("height101", "${properties.height}")
                    heightUnit = properties.constHeight
                } else {
                    heightUnit = LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }else {
                if(properties.width == "fullWidth"){
                    primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
                }else{
                    primaryAxis =  if (properties.width == "fixed")  properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                }
                if(properties.height == "fullHeight"){
                    secondaryAxisRef = 1
                    heightUnit = LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    if (properties.height == "fixed"){
                        heightUnit = properties.constHeight
                        secondaryAxisRef = -1
                    }else{
                        heightUnit = LinearLayout.LayoutParams.WRAP_CONTENT
                        secondaryAxisRef = -1
                    }
                }
            }

        }
        else {
            // Any other parent type gets full width, zero height and no weight. Because it is not
            // a FrameLayout, it ends up in the unweighted LinearLayout.LayoutParams branch further
            // down.
            primaryAxis = LinearLayout.LayoutParams.MATCH_PARENT
            heightUnit = 0
            secondaryAxisRef = -1
        }
        logMessage("padding", "${properties.padding}")

        if(parent is FrameLayout) {
            logMessage("checking stepContainer", "36 parent is frame")
            // A FrameLayout parent positions the container through gravity, so the alignment
            // strings matter here. For example, "center" and "bottom" place it at the bottom
            // centre, offset by the margins.
            layoutParamsContainer = FrameLayout.LayoutParams(
                primaryAxis,
                heightUnit
            ).apply {
                gravity = toGravity(properties.horiAlignment, properties.verAlignment)
                setMargins(
                    properties.margin.left,
                    properties.margin.top,
                    properties.margin.right,
                    properties.margin.bottom
                )
            }
            this.layoutParams = layoutParamsContainer
        }
        else {
            // Weight 1 is applied only when "fullWidth" (horizontal parent) or "fullHeight"
            // (vertical parent) was chosen above.
            if(secondaryAxisRef != -1) {
                layoutParamsContainer = LinearLayout.LayoutParams(
                    primaryAxis,
                    heightUnit,
                    secondaryAxisRef.toFloat()
                ).apply {
                    setMargins(
                        properties.margin.left,
                        properties.margin.top,
                        properties.margin.right,
                        properties.margin.bottom
                    )
                    gravity = toGravity(properties.horiAlignment, properties.verAlignment)
                }
                this.layoutParams = layoutParamsContainer
            } else {
                // The grandparent's width is read for logging only and does not change the params
                // built next.
                val grandParent = parent.parent
                val parentView2 = grandParent as? View // Cast to View if possible

                val parentLayoutParams =parentView2?.layoutParams
                logMessage("CONTAINER", properties.bgColor)
                val parentWidth = parentLayoutParams?.width
                if (parentWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                    logMessage("CONTAINER","Parent width: MATCH_PARENT")
                } else if (parentWidth == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    logMessage("CONTAINER","Parent width: WRAP_CONTENT")
                } else {
                    logMessage("CONTAINER","Parent width: Specific size or unspecified")
                }


                layoutParamsContainer = LinearLayout.LayoutParams(
                    primaryAxis ,
                    heightUnit
                ).apply {
                    setMargins(
                        properties.margin.left,
                        properties.margin.top,
                        properties.margin.right,
                        properties.margin.bottom
                    )
                    gravity = toGravity(properties.horiAlignment, properties.verAlignment)
                }

                this.layoutParams = layoutParamsContainer
            }

            logMessage("Container Check", "not scrolable $secondaryAxisRef $heightUnit" )
        }

        /* Contaier Image Background */
        var imgBackground = RoundedImageView(context)
        // The background image view starts at 0x0 inside this FrameLayout; it is handed to
        // LayoutListener in applyBackground, which is the only place that gets it.
        val layoutParams2: LinearLayout.LayoutParams = LinearLayout.LayoutParams(0,0)

        imgBackground.layoutParams = layoutParams2


            var imageRef = "centerCrop"
        // "cover" maps to CENTER_CROP and every other value to FIT_CENTER; imageRef carries the
        // same choice as a string into RoundedTransformation, so the Picasso crop agrees with the
        // scale type.
        if(properties.bgObjectFit == "cover") {
            imgBackground.scaleType = ImageView.ScaleType.CENTER_CROP
        }
        else {
            imgBackground.scaleType = ImageView.ScaleType.FIT_CENTER
            imageRef = "fitCenter"
        }
            imgBackground.setCornerRadius(properties.roundness)
        // Child order sets the drawing order: background image at the back, then the carousel,
        // then the progress indicator on top.
        addView(imgBackground)

        // Add the carousel to this container
        this.addView(recyclerView)

        // The height of 30 is in pixels, since LayoutParams take raw pixels, and the indicator is
        // pinned to the bottom centre.
        val progressView = CircularProgressView(context)
        val progressParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            30
        )
        properties.progressColorOn?.let {
            progressView.setFilledColor(it)
        }
        properties.progressColorOff?.let {
            progressView.setUnfilledColor(it)
        }
        progressParams.apply {
            setMargins(0, 0, 0, 0); gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL }
        progressView.setFillType(true)
        progressView.layoutParams = progressParams
        // One circle per widget, so four widgets give four circles.
        progressView.setTotalCircles(widgets.size())
        Log.d("CarouselView", "Progress view is Invisible")
        this.addView(progressView)
        // Added hidden and only made visible near the end of init when hasProgress is true.
        progressView.visibility = View.INVISIBLE

        // The remote background is loaded only for platformEnum 5 with media present; asset!!
        // throws if the asset is null in that case.
        if(NudgeSessionData.platformEnum == 5 && isMediaUrlPresent){
            val resolvedUrl = AssetUrlResolver.resolveAssetUrl(properties.asset!!)
            // GIF detection looks only at the resolved URL's suffix, case-insensitively: "x.GIF"
            // goes to Glide, while "x.gif?v=2" does not end in .gif and goes to Picasso.
            val isGif = resolvedUrl.endsWith(".gif", ignoreCase = true)

            if (isGif) {
                Glide.with(context)
                    .asGif()
                    .load(resolvedUrl)
                    .transform(
                        GifRoundTransform(properties.roundness)
                    )
                    .into(object : CustomTarget<GifDrawable>() {
                        override fun onResourceReady(
                            resource: GifDrawable,
                            transition: Transition<in GifDrawable>?
                        ) {
                            // Replaces this FrameLayout's own background, not imgBackground.
                            // Whichever of this and applyBackground's drawable assignments runs
                            // last is what shows.
                            background = resource
                            resource.setLoopCount(GifDrawable.LOOP_FOREVER)
                            resource.start()
                            logMessage("DrawableSize", "GIF loaded")
                        }

                        // Clears the background only if it still holds a GIF, so a drawable set
                        // later by other code is not wiped.
                        override fun onLoadCleared(placeholder: Drawable?) {
                            if (background is GifDrawable) background = placeholder
                        }
                        override fun onLoadFailed(errorDrawable: Drawable?) {
                            logError("DrawableSize", "GIF failed to load")
                        }
                    })
            } else {
                var picassoRef = Picasso.get()
                // NO_CACHE and NO_STORE on both policies make every construction fetch the image
                // again and keep no copy in memory or in the HTTP cache.
                picassoRef.load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                    .transform(
                        RoundedTransformation(
                            properties.roundness.toFloat(),
                            imageRef
                        )
                    )
                    .into((object : Target {
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            // A null bitmap leaves the current background as it is and only logs.
                            val message = bitmap?.let {
                                val retrievedDrawable: Drawable = BitmapDrawable(resources, it)
                                background = retrievedDrawable
                                "Width: ${it.width}, Height: ${it.height}"
                            } ?: "Bitmap is null"
                            logMessage("DrawableSize", message)
                        }
                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                            logError("DrawableSize", "Bitmap failed to load ${e?.message}")
                        }
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            logMessage("DrawableSize", "Preparing to load bitmap")
                        }
                    }).also { backgroundTarget = it })
            }
        }

        // The list lays out only once both the adapter and the layout manager are set.
        recyclerView.adapter = adapter
        
        // Create a LayoutManager with orientation based on properties.orientation
        val layoutManager = if (properties.orientation == "horizontal") {
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        } else {
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        }
        // Prefetch is off, so items are bound only when they actually come on screen.
        layoutManager.isItemPrefetchEnabled = false

        recyclerView.layoutManager = layoutManager

        // The scroll starts near the middle of the adapter's range at a multiple of the widget
        // count, so item 0 shows first and the user can scroll either way. With 4 widgets:
        // 1073741823 % 4 = 3, so the start is 1073741820. An empty widgets array throws
        // ArithmeticException here.
        val fakeStartPosition = (Int.MAX_VALUE / 2) - (Int.MAX_VALUE / 2 % widgets.size()) // Start in the middle
        recyclerView.scrollToPosition(fakeStartPosition)

        // Snaps each fling or scroll to rest on exactly one page.
        val snapHelper = PagerSnapHelper() // For snapping behavior
        snapHelper.attachToRecyclerView(recyclerView)

        // Created on every construction but kept in the fields only when auto-scroll is on.
        val handler = Handler(Looper.getMainLooper())

        /* Carousel Container Background */
        applyBackground(
            imgBackground,
            recyclerView,
            properties
        )

        // A pool holding zero views of view type 0 means pages of that type are never reused, so
        // every page shown again is bound to a freshly created view.
        val viewPool = RecyclerView.RecycledViewPool()
        viewPool.setMaxRecycledViews(0, 0)
        recyclerView.setRecycledViewPool(viewPool);

        if(properties.autoScroll == true){

            // Schedule repeated auto-scrolling
            val runnable = object : Runnable {
                override fun run() {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    layoutManager.findFirstVisibleItemPosition()

                    // Scroll by one full page in the carousel's orientation
                    val scrollDistance = if (logViewSize.orientation == "vertical") {
                        recyclerView.height // Scroll by the height for vertical scrolling
                    } else {
                        recyclerView.width // Scroll by the width for horizontal scrolling
                    }

                    if (logViewSize.orientation == "vertical") {
                        recyclerView.smoothScrollBy(0, scrollDistance)
                    } else {
                        recyclerView.smoothScrollBy(scrollDistance, 0)
                    }

                    // Repeat the scroll process after a delay
                    logViewSize.autoScrollDuration?.times(1000)
                        ?.let { handler.postDelayed(this, it.toLong()) }
                }
            }

            // Stored so the attach and detach hooks can cancel and restart this same runnable.
            autoScrollHandler = handler
            autoScrollRunnable = runnable

            // Start the initial call to the runnable after first delay
            properties.autoScrollDuration?.times(1000)
                ?.toLong()?.let { handler.postDelayed(runnable, it) }

        }

        if (properties.hasProgress == true){
            Log.d("CarouselView", "Progress view is visible")
            progressView.visibility = View.VISIBLE
        }

        // The listener reports a 0-based page index, and the indicator gets it 1-based, so page 0
        // fills the first circle.
        addScrollListener(widgets) { index -> progressView.setProgress(index + 1) }

    }

    /**
     * Pending posts are removed first, so reattaching, including the first attach after init
     * already posted, never leaves two loops running. The loop restarts after a full period.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val runnable = autoScrollRunnable ?: return
        autoScrollHandler?.removeCallbacks(runnable)
        logViewSize.autoScrollDuration?.times(1000)
            ?.toLong()?.let { autoScrollHandler?.postDelayed(runnable, it) }
    }

    /**
     * Cancels before super so no scroll step runs on a detached view.
     */
    override fun onDetachedFromWindow() {
        autoScrollRunnable?.let { autoScrollHandler?.removeCallbacks(it) }
        super.onDetachedFromWindow()
    }

    /**
     * Each call adds one more listener and none is ever removed, so calling it twice reports every
     * index change twice.
     */
    fun addScrollListener(widgets: JsonArray, onIndexChanged: (Int) -> Unit) {
        recyclerView.addOnScrollListener(
            ScrollListener(
                widgets,
                onIndexChanged
            )
        )
    }

    /**
     * Sets this FrameLayout's background drawable and clip outline from roundness, border and bg
     * settings; later assignments overwrite earlier ones. When a bg asset exists, it also attaches
     * a temporary layout listener that works with imageView and removes it after a
     * platform-dependent delay.
     */
    fun applyBackground(
        imageView: RoundedImageView,
        view: RecyclerView,
        properties: ContainerProperties) {
        logMessage("Container Inteaction", "${properties.hasBg}${properties.bgColor}")

        // A roundness of -1 skips the plain rounded background; any other value, including 0,
        // installs a rounded drawable and clips children to the rounded outline.
        if(properties.roundness != -1) {
            val backgroundCornerRadiusDrawable: Drawable

            if (properties.hasBg) {
                // The fill uses bgColor at bgOpacity truncated toInt; Color.parseColor throws
                // IllegalArgumentException for a string it cannot parse.
                backgroundCornerRadiusDrawable = BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    Color.TRANSPARENT,
                    properties.roundness,
                    0,
                    android.graphics.Color.parseColor(properties.bgColor),
                    properties.bgOpacity.toInt()
                )
                this.setOutlineProvider(RoundedOutlineProvider(properties.roundness))
                this.clipToOutline = true
            } else {
                // Without a background, the drawable is fully transparent but still sets the
                // rounded shape used for clipping.
                backgroundCornerRadiusDrawable = BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    Color.TRANSPARENT,
                    properties.roundness,
                    0,
                    android.graphics.Color.TRANSPARENT,
                    0
                )

                this.setOutlineProvider(RoundedOutlineProvider(properties.roundness))
                this.clipToOutline = true
            }
            this.background = backgroundCornerRadiusDrawable
        }

        // When hasBorder is set, this drawable replaces the one assigned above because both write
        // this.background. Border widths are passed in top, right, bottom, left order.
        if(properties.hasBorder) {
            var backgroundRounderDrawable: Drawable
            if (properties.hasBg) {
                backgroundRounderDrawable = BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    android.graphics.Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    android.graphics.Color.parseColor(properties.bgColor),
                    properties.bgOpacity.toInt()
                )
                this.setOutlineProvider(RoundedOutlineProvider(properties.roundness))
                this.clipToOutline = true
            } else {
                // bgColor is still parsed here even though alpha 0 hides it, so it must be a valid
                // colour string whenever a border is drawn.
                backgroundRounderDrawable = BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    android.graphics.Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    android.graphics.Color.parseColor(properties.bgColor),
                    0
                )
                this.setOutlineProvider(RoundedOutlineProvider(properties.roundness))
                this.clipToOutline = true

            }
            this.background = backgroundRounderDrawable
        }

        // The layout listener is attached only when hasBg is set and the asset string is
        // non-empty; a null or empty asset skips all of this.
        if(properties.hasBg) {
            val bgAssetUrl = properties.asset

            bgAssetUrl?.let { logMessage("bgUrl", it) }
            val bgAssetUrlRef: String? = properties.asset

            if (bgAssetUrlRef != null)
                if (bgAssetUrlRef.length > 0) {
                    // The post runs after the next layout pass, so the logged size is the laid-out
                    // size and not 0.
                    view.post {
                        logSize(view, this, properties)
                    }
                    val listener =
                        LayoutListener(
                            this,
                            properties,
                            imageView
                        )
                    val mainHandler = Handler(Looper.getMainLooper())
                    // The listener stays attached for 500 ms on platformEnum 1 and for 3000 ms on
                    // every other platform, and is then removed.
                    val duration = if (NudgeSessionData.platformEnum == 1) {
                        500L
                    } else {
                        3000L
                    }
                    mainHandler.postDelayed(
                        {
                            removeGlobalLayoutListener(
                                this,
                                properties,
                                view,
                                listener
                            )
                        },
                        duration
                    )

                    // The removal is scheduled before the listener is added; both act on the
                    // RecyclerView's ViewTreeObserver.
                    view.viewTreeObserver.addOnGlobalLayoutListener(listener)
                }
        }
    }

    companion object {

        /**
         * Maps the alignment strings to Gravity flags; unknown strings add nothing.
         */
        private fun toGravity(horizontal: String, vertical: String): Int {
            val horizontalGravity = when (horizontal) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> Gravity.NO_GRAVITY
            }

            val verticalGravity = when (vertical) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                else -> Gravity.NO_GRAVITY
            }

            // The two axes are combined with OR: "right" and "center" give END | CENTER_VERTICAL,
            // and two unknown strings give NO_GRAVITY.
            return horizontalGravity or verticalGravity
        }
        /**
         * Converts pixels to dp by dividing by the display density and truncating: 540 px at
         * density 2.0 logs 270. It throws if NudgeSessionData.context is null.
         */
        private fun logSize(recyclerView: RecyclerView, that: ContainerView, props: ContainerProperties) {
            val widthPx = recyclerView.width
            val heightPx = recyclerView.height
            // Convert width from px to dp
            val widthDp = (widthPx / NudgeSessionData.context!!.resources.displayMetrics.density).toInt()
            val heightDp = (heightPx / NudgeSessionData.context!!.resources.displayMetrics.density).toInt()
            val size = "$widthDp and height $heightDp for assets ${props.bgColor}"
            logMessage("imgbg105", " $size")
        }

        /**
         * Logs this container's pixel size and the full asset URL, then detaches the layout
         * listener, which ends its resizing of the background image.
         */
        private fun removeGlobalLayoutListener(that: ContainerView, props: ContainerProperties, recyclerView: RecyclerView, listener: LayoutListener) {
            val widthPx = that.width
            val heightPx = that.height
            val baseAsset = "${NudgeSessionData.baseAssetUrl}${props.asset}"
            val size = "$widthPx and height $heightPx for assets $baseAsset"

            logMessage("container1010", " $size removed")
            recyclerView.viewTreeObserver.removeOnGlobalLayoutListener(listener) // Pass the listener
        }
    }
}
