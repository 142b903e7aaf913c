/*
 * Turns one image component's properties into a view. The constructor copies size, border,
 * roundness, alignment, padding and margin out of the component's props, and buildLayout wraps a
 * single ImageView in a LinearLayout that carries the padding, margins, gravity and optional click
 * listener. The container is returned at once and the picture arrives later: a background
 * coroutine asks the image cache for a local path, then the main thread loads it with Glide for
 * GIFs or Picasso for other images. When a local Picasso load fails, it retries with the remote
 * url. Callers must attach the returned container to a parent themselves.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornerTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.Border
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds one image component's settings; build an instance, then call buildLayout to get the view,
 * and each call creates a new container and image view and starts a new load.
 */
class ImageComponentLayout(
    private val context: Context,
    imageData: ImageComponent,
    parent: ViewGroup,
    val onClickListener: View.OnClickListener?
) {

    /**
     * Kept whole only so the main-thread log can print every property of the image.
     */
    private lateinit var gproperties: ImageProperties
    private var roundness: Int = 1
    private var asset: String = ""
    private var hasBorder = false
    private var elevation: Int = 1
    private var border: Border = Border(0, 0, 0, 0)
    private var borderColor: String = ""
    private var borderOpacity: Int = 1
    private var width: Int = 10
    private var height: Int = 10
    private lateinit var parent: ViewGroup
    private var horizontalAlignment: String = "center"
    private var verticalAlignment: String = "center"

    private var padding: padding = padding(0, 0, 0, 0)

    private var margin: margin = margin(0, 0, 0, 0)

    /**
     * Copies every prop buildLayout needs into fields, so later steps read only these fields;
     * props.border must be non-null, otherwise the !! throws and no instance is created.
     */
    init {
        gproperties = imageData.props
        val props = imageData.props

        roundness = props.roundness
        asset = props.asset
        elevation = props.elevation
        val border = props.border!!
        this.border = border
        hasBorder = props.hasBorder
        borderColor = props.borderColor
        borderOpacity = props.borderOpacity

        width = props.width
        height = props.height

        // Stored only so buildLayout can pick FrameLayout or LinearLayout params for the
        // container; nothing is ever added to this parent here.
        this.parent = parent

        horizontalAlignment = props.horiAlignment
        verticalAlignment = props.verAlignment

        this.padding = padding(
            props.padding.top,
            props.padding.bottom,
            props.padding.left,
            props.padding.right
        )
        this.margin = margin(
            props.margin.top,
            props.margin.bottom,
            props.margin.left,
            props.margin.right
        )
    }

    /**
     * Builds the container and image view synchronously and returns before any bitmap is set; the
     * image is filled in later by coroutines that outlive this call.
     */
    fun buildLayout(): LinearLayout {

        val drawableNormal = BorderDrawable(0f, 0f, 0f, 0f, 0, 0f, 0, 0, 0)

        val strokeWidth = 0
        val strokeColor = Color.RED
        if (hasBorder) {

            val normal = try { BorderDrawable(
                border.top.toFloat(),
                border.right.toFloat(),
                border.bottom.toFloat(),
                border.left.toFloat(),
                Color.parseColor(borderColor),
                roundness.toFloat(),
                borderOpacity,
                strokeColor,
                strokeWidth
            ) } catch (e: Exception) {
                Logger.log("Error", e.toString())
            }

        } else {
            val normal = BorderDrawable(
                0f,
                0f,
                0f,
                0f,
                0,
                roundness.toFloat(),
                borderOpacity,
                0,
                strokeWidth
            )
        }


        // Outer wrapper that takes padding, margins, alignment and clicks, so the image view
        // itself only needs a fixed size.
        val container = LinearLayout(context)

        val imageView = ImageView(context).apply {
            // Inside apply, width/height would resolve to the view's own size, so the configured size is qualified
            val lp = LinearLayout.LayoutParams(
                this@ImageComponentLayout.width,
                this@ImageComponentLayout.height
            )
            // Width and height go in as raw pixels with no density conversion, and CENTER_CROP
            // fills that box unless the GIF branch switches the scale type.
            layoutParams = lp
            scaleType = ImageView.ScaleType.CENTER_CROP

            Logger.log("ImageUrl", asset)
            // With an empty asset no load starts, leaving a blank ImageView at the configured size
            // inside the container.
            if (asset.isNotEmpty()) {
                val url = AssetUrlResolver.resolveAssetUrl(asset)
                Logger.log("ImageUrl", url)

                // Cache lookup runs on the IO dispatcher so disk or network work stays off the UI
                // thread; NudgeSessionData.context must be set by then, or the !! throws inside
                // this coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    // Use the global session context to init the cache manager
                    val appContext = NudgeSessionData.context!!
                    val imageCache = ImageCacheManager(appContext)

                    // The result is only tested as File or String below; any other type, including
                    // null, leaves the non-GIF path with nothing to load.
                    val localPath = imageCache.resolveImagePath(url)
                    Logger.log("localPath", "$localPath")


                    // Switch to main thread for UI updates
                    CoroutineScope(Dispatchers.Main).launch {
                        Logger.log(
                            "ImageTesting",
                            "Image Height:${this@ImageComponentLayout.height},Width:${this@ImageComponentLayout.width} url:$url" + " properties:$gproperties"
                        )

                        try {
                            // The GIF test matches ".gif" anywhere in the url while the SVG test
                            // needs the url to end with ".svg", so for example "a.gif.svg" takes
                            // the GIF branch.
                            if (url.contains(".gif", ignoreCase = true)) {
                                Logger.log("ImageUrl GIF", url)

                                // FIT_XY stretches the GIF to the whole view, override decodes it
                                // at the configured size, and dontTransform stops Glide from
                                // adding its own crop or fit transformation based on the scale
                                // type.
                                scaleType = ImageView.ScaleType.FIT_XY

                                Glide.with(context)
                                    .asGif()
                                    .load(localPath)
                                    .override(
                                        this@ImageComponentLayout.width,
                                        this@ImageComponentLayout.height
                                    )
                                    .dontTransform()
                                    .into(this@apply)
                            } else if (url.endsWith(".svg", true)) {
                                // For urls ending in .svg only a log line is written, and no image
                                // is loaded into the view.
                                Logger.log("ImageUrl subtask SVG", url)
                            } else {
                                // With a border, the bitmap is shrunk to the area inside the
                                // border. For example, width 200 with left and right borders of 4
                                // resizes to 192, and height 100 with top and bottom of 2 resizes
                                // to 96. The border widths, roundness and parsed border color are
                                // then passed to RoundedCornerTransform.
                                if (hasBorder) {
                                    // A File is wrapped with Uri.fromFile, while a String path is
                                    // passed to Picasso unchanged; both requests carry the same
                                    // resize and transform.
                                    val pic = if (localPath is File) {
                                        Picasso.get()
                                            .load(Uri.fromFile(localPath)) // Use Uri for local file
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(
                                                this@ImageComponentLayout.width - (border.left + border.right),
                                                this@ImageComponentLayout.height - (border.top + border.bottom)
                                            )
                                            .transform(
                                                RoundedCornerTransform(
                                                    border.top.toFloat(),
                                                    border.right.toFloat(),
                                                    border.bottom.toFloat(),
                                                    border.left.toFloat(),
                                                    roundness,
                                                    Color.parseColor(borderColor)
                                                )
                                            )
                                    } else if (localPath is String) {
                                        Picasso.get()
                                            .load(localPath)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(
                                                this@ImageComponentLayout.width - (border.left + border.right),
                                                this@ImageComponentLayout.height - (border.top + border.bottom)
                                            )
                                            .transform(
                                                RoundedCornerTransform(
                                                    border.top.toFloat(),
                                                    border.right.toFloat(),
                                                    border.bottom.toFloat(),
                                                    border.left.toFloat(),
                                                    roundness,
                                                    Color.parseColor(borderColor)
                                                )
                                            )
                                    } else {
                                        // No request is built here, so neither the local load nor
                                        // the remote fallback happens and the view stays empty.
                                        null
                                    }

                                    // Load the cached image, falling back to the remote url on error
                                    pic?.into(this@apply, object : Callback {
                                        override fun onSuccess() {}
                                        // The retry uses the remote url with the same resize and
                                        // transform as the local attempt, so a broken cache entry
                                        // still produces the same framed image; a failure of this
                                        // retry is not handled further.
                                        override fun onError(e: Exception) {
                                            Picasso.get()
                                                .load(url)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .resize(
                                                    this@ImageComponentLayout.width - (border.left + border.right),
                                                    this@ImageComponentLayout.height - (border.top + border.bottom)
                                                )
                                                .transform(
                                                    RoundedCornerTransform(
                                                        border.top.toFloat(),
                                                        border.right.toFloat(),
                                                        border.bottom.toFloat(),
                                                        border.left.toFloat(),
                                                        roundness,
                                                        Color.parseColor(borderColor)
                                                    )
                                                ).into(this@apply)
                                        }
                                    })

                                } else {
                                    Logger.log("ImageUrl subtask", url)

                                    // Without a border, the bitmap is resized to the full
                                    // configured size and only the corner roundness is passed on,
                                    // with all border widths zero.
                                    val pic = if (localPath is File) {
                                        Picasso.get()
                                            .load(Uri.fromFile(localPath)) // Use Uri for local file
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(
                                                this@ImageComponentLayout.width,
                                                this@ImageComponentLayout.height
                                            )
                                            .transform(
                                                RoundedCornerTransform(
                                                    0f, 0f, 0f, 0f, roundness
                                                )
                                            )
                                    } else if (localPath is String) {
                                        Picasso.get()
                                            .load(localPath)
                                            .networkPolicy(NetworkPolicy.NO_CACHE)
                                            .resize(
                                                this@ImageComponentLayout.width,
                                                this@ImageComponentLayout.height
                                            )
                                            .transform(
                                                RoundedCornerTransform(
                                                    0f, 0f, 0f, 0f, roundness
                                                )
                                            )
                                    } else {
                                        null
                                    }

                                    // Load the cached image, falling back to the remote url on error
                                    pic?.into(this@apply, object : Callback {
                                        override fun onSuccess() {}
                                        // Same fallback as in the bordered branch: on a local
                                        // failure, fetch the remote url with identical sizing and
                                        // rounding.
                                        override fun onError(e: Exception) {
                                            Picasso.get()
                                                .load(url)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .resize(
                                                    this@ImageComponentLayout.width,
                                                    this@ImageComponentLayout.height
                                                )
                                                .transform(
                                                    RoundedCornerTransform(
                                                        0f, 0f, 0f, 0f, roundness
                                                    )
                                                ).into(this@apply)
                                        }
                                    })


                                }
                            }
                        } catch (e: Exception) {
                            // Catches exceptions thrown while the requests are built on the main
                            // thread, such as an unparseable border color, and logs them; the view
                            // is left without an image.
                            Logger.log("Error", e.toString())
                        }
                    }
                }
            }
        }

        Logger.log(
            "button padding",
            "${padding.left},${padding.top},${padding.right},${padding.bottom}"
        )
        Logger.log("button margin", "${margin.left},${margin.top},${margin.right},${margin.bottom}")

        // Padding goes on the container rather than the image, so it adds space around the
        // fixed-size image view instead of shrinking it.
        container.setPadding(padding.left, padding.top, padding.right, padding.bottom)

        // Elevation is set on the image view, so any shadow follows the image and not the padded
        // container.
        imageView.elevation = elevation.toFloat()


        // The parent's type decides which LayoutParams class the container gets, so the margins
        // and gravity are read correctly once the caller adds it to that parent.
        if (parent is FrameLayout) {
            val lp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(margin.left, margin.top, margin.right, margin.bottom)
            // Horizontal and vertical flags are combined with a bitwise or, and an unrecognised
            // string adds 0 for its axis. For example, "right" and "bottom" give END or BOTTOM,
            // and "center" with "center" equals Gravity.CENTER.
            lp.gravity = when (horizontalAlignment) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> 0
            } or when (verticalAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            }

            container.layoutParams = lp

        } else {
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(margin.left, margin.top, margin.right, margin.bottom)

            Logger.log("Image View", "h:$horizontalAlignment,v:$verticalAlignment")
            // Same mapping as the FrameLayout case; in a LinearLayout parent, the parent honours
            // only the part of this gravity that runs across its orientation.
            lp.gravity = when (horizontalAlignment) {
                "center" -> Gravity.CENTER_HORIZONTAL
                "left" -> Gravity.START
                "right" -> Gravity.END
                else -> 0
            } or when (verticalAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> 0
            }
            container.layoutParams = lp
        }
        // Centers the image view inside the container's padded area.
        container.gravity = Gravity.CENTER
        // The listener goes on the whole container, so taps on the padding also trigger it; with a
        // null listener the container gets no click handler.
        onClickListener?.let { container.setOnClickListener(it) }
        container.addView(imageView);
        return container

    }

}
