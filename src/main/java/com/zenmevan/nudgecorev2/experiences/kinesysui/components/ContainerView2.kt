/*
 * Builds a container view from ContainerProperties: a FrameLayout that holds a zero-size
 * RoundedImageView and an inner LinearLayout for content, sized and aligned according to the kind
 * of parent it will sit in. The constructor turns string settings such as "fullWidth", "fixed" and
 * alignment names into layout params and gravity. It may then start a background image load,
 * through Glide for ".gif" URLs or Picasso for other assets, and finally calls applyBackground for
 * rounded corners, borders and a temporary global layout listener. modifyProperties runs an edit
 * on a copy of the properties, stores the result and passes it to applyProperties, which
 * re-applies content settings and the background but not size or margins. Image callbacks and
 * applyBackground all write this view's background, so whichever runs last decides what is drawn.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.GifRoundTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * The parent argument is only inspected, by type and orientation, to choose layout params; the
 * constructor does not add this view to it. The click listener goes on the inner content layout
 * rather than on this frame. loadingEnabled gates the asset load in init, and its value is also
 * copied into assetLoadingEnabled for later reloads.
 */
open class ContainerView2(
    context: Context,
    properties: ContainerProperties,
    parent: ViewGroup,
    onClickListener: View.OnClickListener?,
    var loadingEnabled: Boolean
) : FrameLayout(context) {
    /**
     * Inner content layout, assigned in init before anything reads it and reused by
     * applyProperties and applyBackground.
     */
    private lateinit var linearLayout: LinearLayout

    /**
     * Exposes the inner layout, which holds the content, as opposed to this frame, which holds
     * both that layout and the background image view; subclasses may override it.
     */
    open val linearContainer: ViewGroup
        get() = linearLayout
    /**
     * Current settings, replaced as a whole by modifyProperties only after the edit on the copy
     * has returned.
     */
    private var properties: ContainerProperties
    /**
     * Copy of loadingEnabled taken in init; applyProperties reads this field, so later writes to
     * the public loadingEnabled do not change whether a reload happens there.
     */
    private var assetLoadingEnabled: Boolean = false
    /**
     * Image view added behind the content. It is given a corner radius and scale type and is also
     * passed to GlobalLayoutListener.
     */
    private lateinit var backgroundImageView: RoundedImageView
    /**
     * Picasso keeps only a weak reference to a Target, so this field holds the anonymous target
     * strongly until its callback runs. Each new Picasso load replaces it.
     */
    private var backgroundTarget: Target? = null

    init {
        // Initialize parent container properties
        val parentContainer = LinearLayout(context)


        // Any value other than "horizontal" gives a vertical layout.
        parentContainer.orientation =
            if (properties.orientation == "horizontal") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        // contentGravity positions the children inside the inner layout, whereas alignmentGravity
        // below positions this frame inside its parent.
        parentContainer.gravity =
            contentGravity(properties.horiContentAlignment, properties.verContentAlignment)
        parentContainer.setPadding(
            properties.padding.left,
            properties.padding.top,
            properties.padding.right,
            properties.padding.bottom
        )

        // Width and height start at 0 and weight at -1, where -1 means "no weight". These values
        // are kept when the parent is neither a FrameLayout nor a LinearLayout.
        var finalWidth = 0
        var finalHeight = 0
        var finalWeight = -1

        // The first pass sizes the inner layout inside this frame. Example: width "fixed" with
        // constWidth 300 gives 300 px, since layout params take pixels, and height "wrap" gives
        // WRAP_CONTENT.
        if (parent is FrameLayout) {
            finalWidth =
                if (properties.width == "fullWidth") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.width == "fixed") properties.constWidth else ViewGroup.LayoutParams.WRAP_CONTENT

            finalHeight =
                if (properties.height == "fullHeight") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.height == "fixed") properties.constHeight else ViewGroup.LayoutParams.WRAP_CONTENT

            // With a FrameLayout parent, either full dimension sets weight 1.
            if (properties.width == "fullWidth" || properties.height == "fullHeight") {
                finalWeight = 1
            }
        } else if (parent is LinearLayout) {
            // In a horizontal parent, the weight follows the width setting only, because weight
            // divides space along the parent's orientation.
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                finalHeight =
                    if (properties.height == "fullHeight") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.height == "fixed") properties.constHeight else ViewGroup.LayoutParams.WRAP_CONTENT

                finalWidth =
                    if (properties.width == "fullWidth") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.width == "fixed") properties.constWidth else ViewGroup.LayoutParams.WRAP_CONTENT


                if (properties.width == "fullWidth") {
                    finalWeight = 1
                }
            } else {
                finalWidth =
                    if (properties.width == "fullWidth") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.width == "fixed") properties.constWidth else ViewGroup.LayoutParams.WRAP_CONTENT

                finalHeight =
                    if (properties.height == "fullHeight") ViewGroup.LayoutParams.MATCH_PARENT else if (properties.height == "fixed") properties.constHeight else ViewGroup.LayoutParams.WRAP_CONTENT

                // In a vertical parent, the weight follows the height setting only.
                if (properties.height == "fullHeight") {
                    finalWeight = 1
                }
            }
        }

        // The listener is set on the inner layout, so taps on the margins of this frame are not
        // delivered to it.
        onClickListener?.let {
            parentContainer.setOnClickListener(onClickListener)
        }

        // Weighted params only when the content should fill the parent
        parentContainer.layoutParams = if (finalWeight != -1) {
            // Example: a vertical parent with "fullHeight" and width "fixed" 200 gives
            // LinearLayout.LayoutParams(200, MATCH_PARENT, 1f).
            LinearLayout.LayoutParams(finalWidth, finalHeight, finalWeight.toFloat())
        } else {
            LinearLayout.LayoutParams(finalWidth, finalHeight)
        }


        this.linearLayout = parentContainer
        Logger.log("SHB REV CON ", properties.height + " " + properties.width + " " + properties.bgColor)

        // Snapshot of the flag, kept for applyProperties.
        this.assetLoadingEnabled = loadingEnabled
        this.properties = properties


        // Only hides the view; a true visibility leaves the default VISIBLE state as it is.
        if (!properties.visibility) {
            this.visibility = GONE
        }

        // Size this container within its parent
        if (parent is FrameLayout) {
            // Second pass, sizing this frame within its parent. finalWeight is not reset first, so
            // it keeps the value from the first pass. With a FrameLayout parent the weight is
            // unused, because FrameLayout.LayoutParams take no weight.
            if (properties.width == "fullWidth") {
                finalWeight = 1
                finalWidth = ViewGroup.LayoutParams.MATCH_PARENT
            } else if (properties.width == "fixed") {
                finalWidth = properties.constWidth
            } else {
                finalWidth = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            // Handle height
            if (properties.height == "fullHeight") {
                Logger.log("checking stepContainer", "36 f")
                finalHeight = ViewGroup.LayoutParams.MATCH_PARENT


            } else if (properties.height == "fixed") {
                Logger.log("checking stepContainer", "36 f")
                finalHeight = properties.constHeight
                Logger.log("height101", properties.height)
            } else {
                Logger.log("checking stepContainer", "36 w")
                finalHeight = ViewGroup.LayoutParams.WRAP_CONTENT
            }
        } else if (parent !is LinearLayout) {
            // For any other parent type, this frame takes full width and zero height with no
            // weight, which leads to the unweighted LinearLayout params below.
            finalWeight = -1
            finalWidth = ViewGroup.LayoutParams.MATCH_PARENT
            finalHeight = 0
        } else {
            // Parent is a LinearLayout
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                // Example: "fullWidth" in a row gives MATCH_PARENT with weight 1, so this frame
                // shares the row's leftover width with other weighted children.
                if (properties.width == "fullWidth") {
                    finalWeight = 1
                    finalWidth = ViewGroup.LayoutParams.MATCH_PARENT
                } else if (properties.width == "fixed") {
                    finalWidth = properties.constWidth
                } else {
                    finalWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Handle height
                if (properties.height == "fullHeight") {
                    finalHeight = ViewGroup.LayoutParams.MATCH_PARENT

                } else if (properties.height == "fixed") {
                    Logger.log("height101", properties.height)
                    finalHeight = properties.constHeight

                } else {
                    finalHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            } else {
                // Vertical orientation in parent

                if (properties.width == "fullWidth") {
                    finalWidth = ViewGroup.LayoutParams.MATCH_PARENT
                } else if (properties.width == "fixed") {
                    finalWidth = properties.constWidth
                } else {
                    finalWidth = ViewGroup.LayoutParams.WRAP_CONTENT
                }

                // Example: "fullHeight" in a column gives MATCH_PARENT with weight 1, which splits
                // the column's leftover height.
                if (properties.height == "fullHeight") {
                    finalWeight = 1
                    finalHeight = ViewGroup.LayoutParams.MATCH_PARENT

                } else if (properties.height == "fixed") {
                    finalHeight = properties.constHeight

                } else {
                    finalHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        }

        Logger.log("padding", properties.padding.toString())
        if (parent is FrameLayout) {
            Logger.log("checking stepContainer", "36 parent is frame")
            // FrameLayout children use layout gravity from alignmentGravity, plus the margins from
            // properties.
            layoutParams = FrameLayout.LayoutParams(
                finalWidth,
                finalHeight
            ).apply {
                gravity = alignmentGravity(
                    properties.horiAlignment,
                    properties.verAlignment
                )
                setMargins(
                    properties.margin.left,
                    properties.margin.top,
                    properties.margin.right,
                    properties.margin.bottom
                )
            }
        } else {
            // Every parent that is not a FrameLayout gets LinearLayout params. A weighted version
            // is used only when one of the passes set the weight to 1.
            layoutParams = if (finalWeight != -1) {

                LinearLayout.LayoutParams(
                    finalWidth,
                    finalHeight, finalWeight.toFloat()
                ).apply {

                    setMargins(
                        properties.margin.left,
                        properties.margin.top,
                        properties.margin.right,
                        properties.margin.bottom
                    )
                    gravity = alignmentGravity(
                        properties.horiAlignment,
                        properties.verAlignment
                    )

                }
            } else {
                // The grandparent's width is only logged and does not affect the params chosen
                // here.
                val grandParent: ViewParent? = parent.parent
                val grandParentParams = (grandParent as? View)?.layoutParams
                Logger.log("CONTAINER", properties.bgColor)
                Logger.log(
                    "CONTAINER",
                    when (grandParentParams?.width) {
                        ViewGroup.LayoutParams.MATCH_PARENT -> "Parent width: MATCH_PARENT"
                        ViewGroup.LayoutParams.WRAP_CONTENT -> "Parent width: WRAP_CONTENT"
                        else -> "Parent width: Specific size or unspecified"
                    }
                )
                LinearLayout.LayoutParams(
                    finalWidth,
                    finalHeight
                ).apply {
                    setMargins(
                        properties.margin.left,
                        properties.margin.top,
                        properties.margin.right,
                        properties.margin.bottom
                    )
                    gravity = alignmentGravity(
                        properties.horiAlignment,
                        properties.verAlignment
                    )

                }
            }
            Logger.log("Container Check", "not scrolable $finalWeight $finalHeight")
        }


        // Create background image view
        backgroundImageView = RoundedImageView(context).apply {
            // Zero size, so the image view takes no space in the frame. Loaded images are set as
            // this frame's background instead of on this view.
            layoutParams = LinearLayout.LayoutParams(
                0,
                0
            )
        }
        val objectfit: String
        // "cover" maps to CENTER_CROP and every other value to FIT_CENTER. The matching name is
        // handed to RoundedTransformation so that the bitmap is cropped or fitted in the same way.
        if (properties.bgObjectFit == "cover") {
            backgroundImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            objectfit = "centerCrop"
        } else {
            backgroundImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            objectfit = "fitCenter"
        }
        backgroundImageView.setCornerRadius(properties.roundness.toFloat())

        // Add the background image and the content layout
        addView(backgroundImageView)
        // The background view is added before the content layout, so the content draws above it.
        addView(parentContainer)
        // The asset load at construction happens only when NudgeSessionData.platformEnum is 5 and
        // loadingEnabled is true.
        if (NudgeSessionData.platformEnum == 5) {
            if(loadingEnabled){
                // properties.asset must be non-null here, because the !! throws otherwise.
                val resolvedUrl = AssetUrlResolver.resolveAssetUrl(properties.asset!!)
                // Only the URL's ending is checked: "banner.GIF" goes to Glide, while
                // "banner.gif?v=2" ends with a query and goes to Picasso as a still bitmap.
                if (resolvedUrl.endsWith(".gif", ignoreCase = true)) {
                    loadGifBackground(resolvedUrl, properties.roundness)
                }else{
                    // These policies skip both reading and writing the memory cache and the disk
                    // cache, so each construction fetches the asset again.
                    Picasso.get().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                        .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
                        .networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE, com.squareup.picasso.NetworkPolicy.NO_STORE)
                        .transform(
                            RoundedTransformation(
                                properties.roundness.toFloat(),
                                objectfit
                            )
                        )
                        .into(object : Target {
                            // The bitmap becomes this frame's background and replaces any
                            // BorderDrawable from applyBackground. Rounding then comes from
                            // RoundedTransformation and the outline clipping.
                            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                                val logMessage = if (bitmap != null) {
                                    val drawable: Drawable = BitmapDrawable(resources, bitmap)
                                    background = drawable

                                    "Width: ${bitmap.width}, Height: ${bitmap.height}"
                                } else {
                                    "Bitmap is null"
                                }
                                Logger.log("DrawableSize", logMessage)
                            }

                            // On failure the background stays as applyBackground left it.
                            override fun onBitmapFailed(
                                e: Exception?,
                                errorDrawable: Drawable?
                            ) {
                                Logger.logError(
                                    "DrawableSize",
                                    "Bitmap failed to load ${e?.message}"
                                )
                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                Logger.log("DrawableSize", "Preparing to load bitmap")
                            }
                        }.also { backgroundTarget = it })
                }
            }
        }

        // This runs after both children are added, so the inner layout it observes and posts to is
        // the one in this frame.
        applyBackground(backgroundImageView, parentContainer, properties)
    }

    /** Loads a ".gif" asset through Glide, so it animates, as this container's background. */
    private fun loadGifBackground(resolvedUrl: String, roundness: Int) {
        // GifRoundTransform rounds each frame by roundness. The no-argument CustomTarget requests
        // the original size.
        Glide.with(context).asGif().load(resolvedUrl)
            .transform(
                GifRoundTransform(roundness)
            ).into(object : CustomTarget<GifDrawable?>() {
                override fun onResourceReady(
                    resource: GifDrawable,
                    transition: com.bumptech.glide.request.transition.Transition<in GifDrawable?>?
                ) {

                    // The animated drawable replaces this frame's background. A loop count of -1
                    // loops forever, and start() begins playback.
                    background = resource
                    resource.setLoopCount(-1)
                    resource.start()
                    Logger.log("DrawableSize", "GIF loaded")
                }

                // Nothing is done when Glide clears the load, so the background is left as set.
                override fun onLoadCleared(placeholder: Drawable?) {
                }

                // On failure, only an error is logged.
                override fun onLoadFailed(errorDrawable: Drawable?) {
                    Logger.logError("DrawableSize", "GIF failed to load")
                }
            })
    }

    /**
     * Edits a copy of the properties, stores it and re-applies it. Any exception from the edit or
     * from applyProperties is caught and logged, so callers do not see it.
     */
    fun modifyProperties(newValues: PropertiesEdit) {
        try {
            Logger.log("Container Inteaction","Modifying properties of container")
            val updatedProperties = properties.copy()
            // If newValues throws here, the properties field keeps its previous value.
            newValues(updatedProperties)
            properties = updatedProperties
            Logger.log("Container Inteaction","Modifying properties of container " + updatedProperties)
            // If this throws, properties already holds the new values while the view may be only
            // partly updated.
            applyProperties(updatedProperties)
        } catch (e: Exception) {
            ExceptionLogger.logException(
                e,
                StringBuilderUtils.createBuilder("Error while modifying properties: "),
                "Error"
            )
        }

    }


    /**
     * Sets this frame's background drawable and outline from roundness, border and colour, then,
     * for a background asset, attaches a layout listener for a limited time. Color.parseColor
     * throws IllegalArgumentException on a malformed string; in init that exception leaves the
     * constructor.
     */
    fun applyBackground(
        backgroundImageView: RoundedImageView,
        parentContainer: ViewGroup,
        containerProperties: ContainerProperties
    ) {

        Logger.log("Container Inteaction", "${containerProperties.hasBg}${containerProperties.bgColor}")
        // A roundness of -1 skips the rounded fill; any other value, including 0, installs it.
        if (containerProperties.roundness != -1) {
            val roundedDrawable: BorderDrawable
            val outlineProvider: ViewOutlineProvider

            if (containerProperties.hasBg) {
                // With a background, the fill uses bgColor at bgOpacity and has no border.
                roundedDrawable = BorderDrawable(
                    0f, 0f, 0f, 0f, // No border width
                    Color.TRANSPARENT, // No border color
                    containerProperties.roundness, // Radius for rounded corners
                    0, // No border opacity
                    Color.parseColor(containerProperties.bgColor), // Background color
                    containerProperties.bgOpacity // Background opacity
                )
                outlineProvider = RoundedOutlineProvider(containerProperties.roundness)
            } else {
                // Without a background, the drawable is fully transparent and serves only to give
                // the rounded shape.
                roundedDrawable = BorderDrawable(
                    0f, 0f, 0f, 0f, // No border width
                    Color.TRANSPARENT, // No border color
                    containerProperties.roundness, // Radius for rounded corners
                    0, // No border opacity
                    Color.TRANSPARENT, // Transparent background
                    0 // Opacity (fully transparent)
                )
                outlineProvider = RoundedOutlineProvider(containerProperties.roundness)
            }

            // Clipping to the outline makes the children, including the background image view and
            // the content, follow the rounded corners.
            this.outlineProvider = outlineProvider
            this.clipToOutline = true
            this.background = roundedDrawable
        }

        // This block runs after the rounded fill, so when hasBorder is set its drawable replaces
        // that fill. Example: roundness 12, hasBorder true and hasBg false give the border colour
        // with bgColor at opacity 0.
        if (containerProperties.hasBorder) {
            val roundedDrawable: BorderDrawable
            val outlineProvider: ViewOutlineProvider
            if (containerProperties.hasBg) {
                roundedDrawable = BorderDrawable(
                    containerProperties.border.top,
                    containerProperties.border.right,
                    containerProperties.border.bottom,
                    containerProperties.border.left,
                    Color.parseColor(containerProperties.borderColor),
                    containerProperties.roundness,
                    containerProperties.borderOpacity,
                    Color.parseColor(containerProperties.bgColor),
                    containerProperties.bgOpacity
                )
                outlineProvider = RoundedOutlineProvider(containerProperties.roundness)
            } else {
                // bgColor is still parsed here, so it must be a valid colour string even when
                // hasBg is false.
                roundedDrawable = BorderDrawable(
                    containerProperties.border.top,
                    containerProperties.border.right,
                    containerProperties.border.bottom,
                    containerProperties.border.left,
                    Color.parseColor(containerProperties.borderColor),
                    containerProperties.roundness,
                    containerProperties.borderOpacity,
                    Color.parseColor(containerProperties.bgColor),
                    0
                )
                outlineProvider = RoundedOutlineProvider(containerProperties.roundness)

            }
            this.outlineProvider = outlineProvider
            this.clipToOutline = true
            this.background = roundedDrawable

        }

        // Draw actual image bg from asset
        if (containerProperties.hasBg) {
            containerProperties.asset?.let { Logger.log("bgUrl", it) }
            // A null or empty asset skips both the size log and the layout listener.
            if (containerProperties.asset != null && containerProperties.asset!!.isNotEmpty()) {
                // Posting defers the size log until queued work on the main thread, such as
                // layout, has run, so the width and height are more likely to be non-zero.
                parentContainer.post {
                    logViewSize(parentContainer, this, containerProperties)
                }

                // Each call creates and attaches a new listener, so every modifyProperties call
                // adds one, and each is removed on its own timer.
                val layoutListener = GlobalLayoutListener(this,
                    containerProperties,
                    backgroundImageView)


                // Set up a Handler to remove the GlobalLayoutListener after a platform-dependent delay.
                val handler = Handler(Looper.getMainLooper())
                // 500 ms when platformEnum is 1, otherwise 3000 ms.
                val time = if(NudgeSessionData.platformEnum == 1) 500L else 3000L
                handler.postDelayed({
                    // The listener is removed from the same inner layout's observer that it was
                    // added to below.
                    removeLayoutListener(this, containerProperties, parentContainer, layoutListener)
                }, time)

                // Add the GlobalLayoutListener to the viewTreeObserver of parentContainer.
                parentContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            }


        }


    }


    companion object {

        /**
         * Converts the inner layout's pixel size to dp by dividing by the display density and logs
         * it. Example: 720 by 480 px at density 2.0 logs 360 and 240. NudgeSessionData.context
         * must be set, because the !! on scale throws when it is null.
         */
        fun logViewSize(
            parentContainer: ViewGroup,
            containerView: ContainerView2,
            containerProperties: ContainerProperties
        ) {
            // Get the actual dimensions of the view

            val actualWidth = parentContainer.width
            val actualHeight = parentContainer.height

            val resources = NudgeSessionData.context?.resources

            // Access the density scale factor
            val scale = resources?.displayMetrics?.density

            // Log the actual width and height in dp
            val widthInDp = (actualWidth / scale!!).toInt()
            // toInt() truncates, so 301 px at density 2.0 logs 150.
            val heightInDp = (actualHeight / scale).toInt()

            Logger.log(
                "imgbg105",
                " $widthInDp and height $heightInDp for assets ${containerProperties.bgColor}"
            )


        }


        /**
         * Logs the final size of this frame and removes the listener once its delay has passed.
         */
        private fun removeLayoutListener(
            containerView: ContainerView2,
            containerProperties: ContainerProperties,
            parentContainer: ViewGroup,
            layoutListener: GlobalLayoutListener
        ) {
            Logger.log("container1010", " ${containerView.width} and height ${containerView.height} for assets ${NudgeSessionData.baseAssetUrl}${containerProperties.asset} removed")

            // Remove the GlobalLayoutListener from the viewTreeObserver.
            parentContainer.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }


        // Function to get content gravity
        private fun contentGravity(horiAlignment: String, verAlignment: String): Int {
            // ORs one horizontal flag with one vertical flag. Example: "center" and "bottom" give
            // CENTER_HORIZONTAL or BOTTOM. An unknown value adds 0, so that axis keeps the
            // layout's default.
            var alignment = 0
            // Horizontal gravity alignment
            alignment = alignment or when (horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0
            }
            // Vertical gravity alignment
            alignment = alignment or when (verAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            }
            return alignment
        }


        // Function to get alignment gravity
        fun alignmentGravity(horiAlignment: String, verAlignment: String): Int {
            // Uses the same mapping as contentGravity, but the result is used as this frame's
            // layout gravity inside a FrameLayout or LinearLayout parent. Example: "right" and
            // "top" give END or TOP.
            var alignment = 0
            // Horizontal gravity alignment
            alignment = alignment or when (horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> 0
            }
            // Vertical gravity alignment
            alignment = alignment or when (verAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            }
            return alignment
        }
        
        
    }

    /**
     * Re-applies orientation, content gravity, padding, visibility, image fit and background to
     * the existing views. Layout params, margins, alignment in the parent and the click listener
     * set in init are left as they are.
     */
    fun applyProperties(updatedProperties: ContainerProperties) {

        // Parent Container Properties
        linearLayout.orientation = if (updatedProperties.orientation == "horizontal") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        linearLayout.gravity = contentGravity(updatedProperties.horiContentAlignment, updatedProperties.verContentAlignment)
        linearLayout.setPadding(updatedProperties.padding.left, updatedProperties.padding.top, updatedProperties.padding.right, updatedProperties.padding.bottom)


        // Only hides the view; true leaves the current visibility unchanged.
        if (!updatedProperties.visibility) {
            this.visibility = GONE
        }

        if (!updatedProperties.visibility) {
            this.visibility = GONE
        }




        Logger.log("padding", updatedProperties.padding.toString())
        // Child Container Properties
        val objectfit: String
        // The same fit mapping as in init, recomputed so that a reload uses the new setting.
        if (updatedProperties.bgObjectFit == "cover") {
            backgroundImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            objectfit = "centerCrop"
        } else {
            backgroundImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            objectfit = "fitCenter"
        }
        // The corner radius is updated even when no image is reloaded below.
        backgroundImageView.setCornerRadius(updatedProperties.roundness.toFloat())

        // On re-apply, a ".gif" URL goes through Glide so it animates, and other assets go through
        // Picasso as a still bitmap.
        if (NudgeSessionData.platformEnum == 5 && this.assetLoadingEnabled && updatedProperties.asset != null) {
            // The resolved URL is computed once and reused for both the ".gif" check and the
            // Picasso request.
            val resolvedUrl = AssetUrlResolver.resolveAssetUrl(updatedProperties.asset!!)
            if (resolvedUrl.endsWith(".gif", ignoreCase = true)) {
                loadGifBackground(resolvedUrl, updatedProperties.roundness)
            } else {
            // As in init, all caches are bypassed, so each reload fetches the asset again, and the
            // new target replaces backgroundTarget.
            Picasso.get().load(resolvedUrl)
                .memoryPolicy(com.squareup.picasso.MemoryPolicy.NO_CACHE, com.squareup.picasso.MemoryPolicy.NO_STORE)
                .networkPolicy(com.squareup.picasso.NetworkPolicy.NO_CACHE, com.squareup.picasso.NetworkPolicy.NO_STORE)
                .transform(
                    RoundedTransformation(
                        updatedProperties.roundness.toFloat(),
                        objectfit
                    )
                )
                .into(object : Target {
                    // As in init, a loaded bitmap replaces the frame's background. It can also
                    // replace the drawable set by applyBackground below if the callback runs after
                    // it.
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        val logMessage = if (bitmap != null) {
                            val drawable: Drawable = BitmapDrawable(resources, bitmap)
                            background = drawable

                            "Width: ${bitmap.width}, Height: ${bitmap.height}"
                        } else {
                            "Bitmap is null"
                        }
                        Logger.log("DrawableSize", logMessage)
                    }

                    override fun onBitmapFailed(
                        e: Exception?,
                        errorDrawable: Drawable?
                    ) {
                        Logger.logError(
                            "DrawableSize",
                            "Bitmap failed to load ${e?.message}"
                        )
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Logger.log("DrawableSize", "Preparing to load bitmap")
                    }
                }.also { backgroundTarget = it })
            }

        }

        // Passes the existing inner layout, so the new listener observes the same view that init
        // used.
        applyBackground(backgroundImageView, linearLayout, updatedProperties)
    }




}
