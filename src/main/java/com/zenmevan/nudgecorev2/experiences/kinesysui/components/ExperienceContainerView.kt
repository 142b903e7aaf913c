/*
 * Builds one styled, scrollable box from a ContainerProperties description, with its size, weight,
 * margins, gravity, border, rounded clipping and an optional background image. First, the
 * linearContainer initializer makes the inner LinearLayout that callers fill with children. Then
 * init chooses layout params for this FrameLayout from the type and orientation of the given
 * parent. It wraps linearContainer in a vertical or horizontal scroll view and calls
 * applyBackground. On the horizontal path, and only when its conditions hold, it also starts an
 * asynchronous Glide or Picasso load that replaces the background when it finishes. The parent is
 * only inspected here and is not attached to, so the caller must add this view itself.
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
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.GifRoundTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * interactive is one of the conditions that allow the remote background image load on the
 * horizontal path. listener, when non-null, is set on the inner linearContainer, not on this
 * frame.
 */
class ExperienceContainerView(
    context: Context,
    val properties: ContainerProperties,
    parent: ViewGroup,
    listener: View.OnClickListener?,
    val interactive: Boolean
) :
    FrameLayout(context) {
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this container
     * exists before init adds it into the scroll view.
     */
    val linearContainer: ViewGroup = run {
        val container = LinearLayout(context)
        // Any orientation string other than "horizontal", including an unknown one, gives a
        // vertical LinearLayout.
        container.orientation =
            if (properties.orientation == "horizontal") LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        container.gravity =
            resolveGravity(properties.horiContentAlignment, properties.verContentAlignment)
        container.setPadding(
            properties.padding.left,
            properties.padding.top,
            properties.padding.right,
            properties.padding.bottom
        )
        val contentWidth: Int
        val contentHeight: Int
        // -1 means no weight
        var contentWeight: Int
        // With a horizontal orientation, content width follows the width mode. Height "fixed"
        // forces weight 1 even when the width is not "fullWidth". For example, width "auto" with
        // height "fixed" and constHeight 200 gives LayoutParams(WRAP_CONTENT, 200, 1f).
        if (properties.orientation == "horizontal") {
            Logger.debug("SContainer", "here1")
            if (properties.width == "fullWidth") {
                contentWeight = 1
                contentWidth = LayoutParams.MATCH_PARENT
            } else {
                // No weight in this case, unless the height branch below sets one.
                contentWidth = LayoutParams.WRAP_CONTENT
                contentWeight = LayoutParams.MATCH_PARENT
            }

            if (properties.height == "fullHeight") {
                contentHeight = LayoutParams.MATCH_PARENT
            } else if (properties.height == "fixed") {
                contentHeight = properties.constHeight
                contentWeight = 1
            } else {
                contentHeight = LayoutParams.MATCH_PARENT
            }
        } else {
            // With a vertical orientation, width "fixed" sets weight 1 and any other width clears
            // it. The height check afterwards can still set weight 1. For example, "fullWidth"
            // with "fullHeight" gives LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1f).
            contentWidth = if (properties.width == "fullWidth") {
                Logger.debug("SContainer", "here23")
                contentWeight = LayoutParams.MATCH_PARENT
                LayoutParams.MATCH_PARENT
            } else if (properties.width == "fixed") {
                contentWeight = 1
                properties.constWidth
            } else {
                contentWeight = LayoutParams.MATCH_PARENT
                LayoutParams.WRAP_CONTENT
            }
            if (properties.height == "fullHeight") {
                contentWeight = 1
            }
            // In this orientation the content height always wraps its children, whatever the
            // height mode.
            contentHeight = LayoutParams.WRAP_CONTENT
        }
        if (listener != null) {
            container.setOnClickListener(listener)
        }
        // MATCH_PARENT (-1) serves as the no-weight marker, so any other value becomes the float
        // weight.
        container.layoutParams = if (contentWeight != LayoutParams.MATCH_PARENT) {
            LinearLayout.LayoutParams(
                contentWidth,
                contentHeight, contentWeight.toFloat()
            )
        } else {
            LinearLayout.LayoutParams(contentWidth, contentHeight)
        }

        container
    }
    var currentIndex = 0
    /**
     * Assigned in both orientation branches of init, so scrollContainer can be read once
     * construction has finished.
     */
    private lateinit var _scrollView: FrameLayout
    // Picasso keeps only a weak reference to its Target, so the background target is held here.
    private var backgroundTarget: Target? = null

    init {
        val handler = Handler(Looper.getMainLooper())
        // Hidden containers use GONE, so they take no space in their parent's layout.
        if (!properties.visibility) {
            visibility = GONE
        }
        val layoutWidth: Int
        val layoutHeight: Int
        // -1 means no weight
        val layoutWeight: Int
        // The parent's type decides the kind of layout params. A FrameLayout parent never gets a
        // weight, and a LinearLayout parent gets weight 1 only along its own orientation when the
        // matching dimension is "full".
        val isFrameLayout = parent is FrameLayout
        if (isFrameLayout) {
            layoutWidth = if (properties.width == "fullWidth") LayoutParams.MATCH_PARENT
            else if (properties.width == "fixed") properties.constWidth
            else LayoutParams.WRAP_CONTENT
            layoutHeight =
                if (properties.height == "fullHeight") LayoutParams.MATCH_PARENT
                else if (properties.height == "fixed") properties.constHeight
                else LayoutParams.WRAP_CONTENT
            layoutWeight = LayoutParams.MATCH_PARENT
        } else if (parent is LinearLayout) {
            // In a horizontal LinearLayout, "fullWidth" gives MATCH_PARENT with weight 1, while
            // "fixed" uses constWidth and has no weight.
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                layoutWidth =
                    if (properties.width == "fullWidth") {
                        layoutWeight = 1; LayoutParams.MATCH_PARENT
                    } else if (properties.width == "fixed") {
                        layoutWeight = LayoutParams.MATCH_PARENT; properties.constWidth
                    } else {
                        layoutWeight = LayoutParams.MATCH_PARENT; LayoutParams.WRAP_CONTENT
                    }
                layoutHeight = if (properties.height == "fullHeight") LayoutParams.MATCH_PARENT
                else if (properties.height == "fixed") properties.constHeight
                else LayoutParams.WRAP_CONTENT
            } else {
                layoutWidth =
                    if (properties.width == "fullWidth") LayoutParams.MATCH_PARENT
                    else if (properties.width == "fixed") properties.constWidth
                    else LayoutParams.WRAP_CONTENT
                // In a vertical LinearLayout the weight follows the height: "fullHeight" gives
                // MATCH_PARENT with weight 1.
                layoutHeight = if (properties.height == "fullHeight") {
                    layoutWeight = 1; LayoutParams.MATCH_PARENT
                } else if (properties.height == "fixed") {
                    layoutWeight = LayoutParams.MATCH_PARENT; properties.constHeight
                } else {
                    layoutWeight = LayoutParams.MATCH_PARENT; LayoutParams.WRAP_CONTENT
                }
            }
        } else {
            // For any other parent type the size is 0×0 with no weight. The
            // LinearLayout.LayoutParams branch below is then used with those zero sizes.
            layoutWidth = 0
            layoutHeight = 0
            layoutWeight = LayoutParams.MATCH_PARENT
        }


        // This image view is sized 0×0 and added before the scroll view, so it sits beneath the
        // scroll view in drawing order. It is also passed to the layout listener that
        // applyBackground registers.
        val borderImageView = RoundedImageView(context)
        borderImageView.layoutParams =
            LinearLayout.LayoutParams(
                0,
                0
            )
        // This string is kept in step with scaleType, so the Picasso transformation crops or fits
        // the same way the image view does.
        var fitType = "fitCenter"
        if (properties.bgObjectFit == "cover") {
            borderImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            fitType = "centerCrop"
        } else {
            borderImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        }
        borderImageView.cornerRadius = properties.roundness.toFloat()
        addView(borderImageView)


        // Both branches apply the same margins and the same alignment gravity. Only the params
        // class differs, so the view matches the layout system of its parent.
        if (isFrameLayout) {
            val params = LayoutParams(layoutWidth, layoutHeight)
            params.gravity = resolveAlignmentGravity(
                properties.horiAlignment,
                properties.verAlignment
            )
            params.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )
            layoutParams = params
        } else {
            // Uses the same -1 no-weight marker as the inner container.
            val params = if (layoutWeight != LayoutParams.MATCH_PARENT) {
                LinearLayout.LayoutParams(layoutWidth, layoutHeight, layoutWeight.toFloat())
            } else {
                LinearLayout.LayoutParams(layoutWidth, layoutHeight)
            }
            params.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )
            params.gravity = resolveAlignmentGravity(
                properties.horiAlignment,
                properties.verAlignment
            )
            layoutParams = params
            Logger.debug(
                "Container Check",
                "scrolable $layoutWeight $layoutHeight"
            )
        }
        // Only the exact value "vertical" gives a ScrollView. Every other value gives a
        // HorizontalScrollView, even though linearContainer is vertical unless the value is
        // "horizontal".
        if (properties.orientation == "vertical") {
            val scrollView = ScrollView(context)
            val scrollParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            scrollView.layoutParams = scrollParams
            // The scroll view fills this frame and holds linearContainer as its only child, which
            // the scroll views allow.
            this._scrollView = scrollView
            scrollView.isNestedScrollingEnabled = true
            scrollView.addView(linearContainer)
            scrollView.isVerticalScrollBarEnabled = false
            addView(scrollView)
            applyBackground(borderImageView, scrollView)
        } else {
            val scrollView = HorizontalScrollView(context)
            val scrollParams = LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            scrollView.layoutParams = scrollParams
            this._scrollView = scrollView
            scrollView.isNestedScrollingEnabled = true
            scrollView.isHorizontalScrollBarEnabled = false
            scrollView.addView(linearContainer)
            addView(scrollView)
            Logger.debug("ScrollView", properties.constWidth.toString())
            // Skipped when there is no asset. Both loads finish asynchronously, after
            // applyBackground below has already set a background, so the loaded image replaces it.
            if (NudgeSessionData.platformEnum == 5 && interactive && !properties.asset.isNullOrEmpty()) {
                // The ".gif" suffix check on the resolved URL decides the loader: Glide for
                // animated GIFs and Picasso for everything else.
                val url = AssetUrlResolver.resolveAssetUrl(properties.asset!!)
                if (url.endsWith(".gif", ignoreCase = true)) {
                    Glide.with(context)
                        .asGif()
                        .load(url)
                        .transform(GifRoundTransform(properties.roundness))
                        .into(object : CustomTarget<GifDrawable>() {
                            override fun onResourceReady(
                                resource: GifDrawable,
                                transition: Transition<in GifDrawable>?
                            ) {
                                // The animated drawable becomes this frame's background, replacing
                                // whatever applyBackground set. It loops without end until the
                                // load is cleared.
                                background = resource
                                resource.setLoopCount(GifDrawable.LOOP_FOREVER)
                                resource.start()
                                Logger.debug("DrawableSize", "GIF loaded")
                            }

                            // The placeholder is put back only while the GIF is still the
                            // background, so a background set later by other code is left alone.
                            override fun onLoadCleared(placeholder: Drawable?) {
                                if (background is GifDrawable) background = placeholder
                            }
                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                Logger.error("DrawableSize", "GIF failed to load")
                            }
                        })
                } else {
                    // Both the memory cache and the network cache are bypassed in both directions,
                    // so each construction fetches and decodes the image again.
                    Picasso.get().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .transform(
                            RoundedTransformation(
                                properties.roundness.toFloat(),
                                fitType
                            )
                        )
                        .into(object : Target {
                            override fun onBitmapLoaded(
                                bitmap: Bitmap?,
                                from: Picasso.LoadedFrom
                            ) {
                                // A null bitmap leaves the existing background unchanged and is
                                // only logged.
                                val msg = if (bitmap != null) {
                                    val drawable: Drawable =
                                        BitmapDrawable(resources, bitmap)
                                    setBackground(drawable)
                                    "Width: " + bitmap.width + ", Height: " + bitmap.height
                                } else "Bitmap is null"
                                Logger.debug("DrawableSize", msg)
                            }

                            override fun onBitmapFailed(
                                e: Exception?,
                                errorDrawable: Drawable?
                            ) {
                                Logger.error(
                                    "DrawableSize",
                                    StringBuilderUtils.createBuilder("Bitmap failed to load ")
                                        .append(e?.message)
                                        .toString()
                                )
                            }

                            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                                Logger.debug("DrawableSize", "Preparing to load bitmap")
                            }
                        }.also { backgroundTarget = it })
                }
            }
            applyBackground(borderImageView, scrollView)
        }
    }

    // Apply background and border
    private fun applyBackground(
        borderImageView: RoundedImageView,
        scrollView: FrameLayout
    ) {
        Logger.debug(
            "Container Background",
            properties.hasBg.toString() + properties.bgColor
        )

        // A roundness of -1 skips the rounded background and the outline clipping. In that case,
        // if there is no border either, this method leaves the frame's background unchanged.
        if (properties.roundness != -1) {
            // All border widths are zero here, so only the fill shows: bgColor at bgOpacity when
            // hasBg is set, fully transparent otherwise.
            val backgroundDrawable = if (properties.hasBg) BorderDrawable(
                0f, 0f, 0f, 0f,
                Color.TRANSPARENT, properties.roundness, 0,
                Color.parseColor(properties.bgColor), properties.bgOpacity
            ) else BorderDrawable(
                0f, 0f, 0f, 0f,
                Color.TRANSPARENT, properties.roundness, 0,
                Color.TRANSPARENT, 0
            )
            val outlineProvider =
                RoundedOutlineProvider(properties.roundness)
            setOutlineProvider(outlineProvider)
            clipToOutline = true
            this.background = backgroundDrawable
        }
        // This block runs after the roundness block and overwrites its background and outline with
        // a bordered drawable when a border is wanted.
        if (properties.hasBorder) {
            // Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
            // Both branches parse bgColor, so it must be valid whenever hasBorder is true, even
            // when hasBg is false and its opacity is 0.
            val backgroundDrawable = if (properties.hasBg) BorderDrawable(
                properties.border.top.toFloat(), properties.border.right.toFloat(),
                properties.border.bottom.toFloat(), properties.border.left.toFloat(),
                Color.parseColor(properties.borderColor), properties.roundness,
                properties.borderOpacity, Color.parseColor(properties.bgColor), properties.bgOpacity
            ) else BorderDrawable(
                properties.border.top.toFloat(), properties.border.right.toFloat(),
                properties.border.bottom.toFloat(), properties.border.left.toFloat(),
                Color.parseColor(properties.borderColor), properties.roundness,
                properties.borderOpacity, Color.parseColor(properties.bgColor), 0
            )
            val outlineProvider =
                RoundedOutlineProvider(properties.roundness)
            setOutlineProvider(outlineProvider)
            clipToOutline = true
            this.background = backgroundDrawable
        }

        // The layout listener is attached only when there is both a background flag and a
        // non-empty asset.
        if (properties.hasBg) {
            properties.asset?.let { Logger.debug("bgUrl", it) }
            if (!properties.asset.isNullOrEmpty()) {
                val listener = BackgroundImageLayoutListener2(
                    this,
                    borderImageView
                )
                // The listener is removed 500 ms after this call, so it reacts only to global
                // layouts that happen in that window. Posting the removal before the add has no
                // effect on the order, because the removal is delayed.
                Handler(Looper.getMainLooper()).postDelayed(
                    { scrollView.viewTreeObserver.removeOnGlobalLayoutListener(listener) },
                    500
                )
                scrollView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }
    }

    /**
     * Exposes the scroll view that wraps linearContainer, typed as ViewGroup.
     */
    val scrollContainer: ViewGroup
        get() = _scrollView

    companion object {
        /**
         * Combines a horizontal and a vertical keyword into Gravity flags for children inside
         * linearContainer. Unknown keywords add 0: for example, "center" and "bottom" give
         * CENTER_HORIZONTAL or BOTTOM, and two unknown strings give 0.
         */
        private fun resolveGravity(horizontal: String, vertical: String): Int {
            var gravity = 0
            gravity = gravity or when (horizontal) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> 0
            }
            gravity = gravity or when (vertical) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                else -> 0
            }
            return gravity
        }

        /**
         * Uses the same keyword-to-flag mapping, but the result is used as the layout-params
         * gravity that places this view inside its parent rather than its children.
         */
        private fun resolveAlignmentGravity(horizontal: String, vertical: String): Int {
            var gravity = 0
            gravity = gravity or when (horizontal) {
                "left" -> Gravity.START
                "right" -> Gravity.END
                "center" -> Gravity.CENTER_HORIZONTAL
                else -> 0
            }
            gravity = gravity or when (vertical) {
                "top" -> Gravity.TOP
                "bottom" -> Gravity.BOTTOM
                "center" -> Gravity.CENTER_VERTICAL
                else -> 0
            }
            return gravity
        }
    }
}
