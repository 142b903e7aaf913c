/*
 * Builds a container whose content is a WebView layered over a rounded background image. The
 * constructor sizes the WebView and then the container itself from the width and height modes in
 * ContainerProperties and from the parent's type and orientation. It then adds the image and the
 * WebView, and on one platform setting loads the asset straight into the container's background.
 * Page script can call JSBridge.sendDataToAndroid, and the container answers by evaluating
 * receiveDataFromAndroid with a JSON echo of the call.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sizing rules map "fullWidth"/"fullHeight" to MATCH_PARENT (-1), "fixed" to the constant size
 * from properties, and anything else to WRAP_CONTENT (-2).
 */
class WebViewContainer : ContainerView2 {
    /**
     * Code that reaches the content through linearContainer gets the WebView itself.
     */
    override val linearContainer: WebView
        get() = contentLayout
    /**
     * The three lateinit fields are assigned in the constructor, so reads before construction
     * finishes would throw.
     */
    lateinit var gParent: ViewGroup
    lateinit var gProperties: ContainerProperties
    lateinit var gimageView: RoundedImageView
    var contentLayout: WebView
    /**
     * Holds the appComponent flag given at construction.
     */
    var gisAppcomponent: Boolean
    // Strong reference so the background image target is kept until the load completes.
    private var bgTarget: Target? = null

    constructor(
        context: Context,
        properties: ContainerProperties,
        parent: ViewGroup,
        listener: OnClickListener?,
        appComponent: Boolean
    ) : super(context, properties, parent, listener, appComponent) {
        val webView1 = WebView(context)

        // Layout params of the embedded WebView; a weight is used when it fills the parent
        var widthz = 0
        var heightz = 0
        // A weight of -1 means no weight; any other value switches to the three-argument
        // LayoutParams below.
        var weight = -1

        // With a FrameLayout parent, either full dimension sets weight 1.
        if (parent is FrameLayout) {

            if (properties.width == "fullWidth") {
                widthz = -1
                weight = 1
            } else if (properties.width == "fixed") {
                widthz = properties.constWidth

            } else {
                widthz = -2

            }
            if (properties.height == "fullHeight") {
                heightz = -1
                weight = 1
            } else if (properties.height == "fixed") {
                heightz = properties.constHeight
            } else {
                heightz = -2
            }

        } else if (parent is LinearLayout) {
            // A full dimension gets weight only along the parent's orientation.
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") {
                    widthz = -1
                    weight = 1
                } else if (properties.width == "fixed") {
                    widthz = properties.constWidth
                } else {
                    widthz = -2

                }
                if (properties.height == "fullHeight") {
                    heightz = -1
                } else if (properties.height == "fixed") {
                    heightz = properties.constHeight
                } else {
                    heightz = -2
                }
            } else {
                if (properties.width == "fullWidth") {
                    widthz = -1

                } else if (properties.width == "fixed") {
                    widthz = properties.constWidth
                } else {
                    widthz = -2
                }
                if (properties.height == "fullHeight") {
                    heightz = -1
                    weight = 1
                } else if (properties.height == "fixed") {
                    heightz = properties.constHeight
                } else {
                    heightz = -2
                }
            }
        }

        // Example: horizontal LinearLayout parent, width "fullWidth", height "fixed" with
        // constHeight 300 gives LayoutParams(-1, 300, 1f); a parent of any other type leaves 0 by
        // 0 with no weight.
        if (weight != -1) {
            webView1.layoutParams = LinearLayout.LayoutParams(widthz, heightz, weight.toFloat())
        } else {
            webView1.layoutParams = LinearLayout.LayoutParams(widthz, heightz)
        }
        contentLayout = webView1
        Logger.log("WEBVIEW", "HERE")

        this.gisAppcomponent = appComponent

        gProperties = properties
        gParent = parent

        // Page script sees this object as window.JSBridge once the next page loads into the
        // WebView.
        contentLayout.addJavascriptInterface(JsBridge(), "JSBridge")

        Logger.log("VISIBILITY", properties.visibility.toString())

        // Only an explicit false hides the container; GONE also removes it from layout.
        if (properties.visibility == false) {
            visibility = GONE
        }


        // The container's own size follows the same mapping as the WebView's, but weight depends
        // on the parent's main axis.
        var containerWidth: Int
        var containerHeight: Int
        // containerWeight acts as this container's layout weight: 1 when it fills the parent's
        // main axis, -1 for none.
        var containerWeight = -1

        if (parent is FrameLayout) {
            if (properties.width == "fullWidth") {
                containerWidth = -1
                containerWeight = 1

            } else if (properties.width == "fixed") {
                containerWidth = properties.constWidth
                containerWeight = -1
            } else {
                containerWidth = -2
                containerWeight = -1
            }

            if (properties.height == "fullHeight") {
                containerHeight = -1
                Logger.log("checking stepContainer", "36 f")
            } else if (properties.height == "fixed") {
                containerHeight = properties.constHeight
                Logger.log("checking stepContainer", "36 f")
                Logger.log("height101", "${properties.height}")

            } else {
                containerHeight = -2
                Logger.log("checking stepContainer", "36 w")
            }
        } else {
            Logger.log("WEBVIEW", "HERE2")
            if (parent is LinearLayout) {


                if (parent.orientation == LinearLayout.HORIZONTAL) {
                    if (properties.width == "fullWidth") {
                        containerWidth = -1
                        containerWeight = 1

                    } else if (properties.width == "fixed") {
                        containerWidth = properties.constWidth
                        containerWeight = -1
                    } else {
                        containerWidth = -2
                        containerWeight = -1
                    }

                    if (properties.height == "fullHeight") {
                        containerHeight = -1
                    } else if (properties.height == "fixed") {
                        Logger.log("height101", "${properties.height}")
                        containerHeight = properties.constHeight
                    } else {
                        containerHeight = -2
                    }

                    Logger.log("WEBVIEW", "HERE3")
                } else {
                    Logger.log("WEBVIEW", "HERE4")
                    if (properties.width == "fullWidth") {
                        containerWidth = -1
                    } else if (properties.width == "fixed") {
                        containerWidth = properties.constWidth
                    } else {
                        containerWidth = -2

                    }
                    if (properties.height == "fullHeight") {
                        containerHeight = -1
                        containerWeight = 1
                    } else if (properties.height == "fixed") {
                        containerHeight = properties.constHeight
                        containerWeight = -1
                    } else {
                        containerHeight = -2
                        containerWeight = -1
                    }

                }

                Logger.log("WEBVIEW", "HERE5")
            } else {
                // A parent that is neither a FrameLayout nor a LinearLayout gets full width and
                // zero height.
                containerWidth = -1
                containerHeight = 0
                containerWeight = -1
            }
        }
        var layoutParams: LinearLayout.LayoutParams
        // Frame parents take FrameLayout params, placing the container with gravity and margins.
        if (parent is FrameLayout) {
            Logger.log("checking stepContainer","36 parent is frame")
            val layoutParams1 = FrameLayout.LayoutParams(containerWidth, containerHeight)

            layoutParams1.gravity = alignmentGravity(
                properties.horiAlignment,


                properties.verAlignment


            )

            layoutParams1.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )
            // Apply layout parameters to the container
            this.layoutParams = layoutParams1
        } else {
            // Example: vertical parent with height "fullHeight" gives LayoutParams(containerWidth,
            // -1, 1f), sharing leftover height with weighted siblings.
            if (containerWeight != -1) {
                layoutParams = LinearLayout.LayoutParams(
                    containerWidth,
                    containerHeight,
                    containerWeight.toFloat()
                )
            } else {

                // The grandparent's width mode is read only for the log line below.
                val elementLayoutParent = (parent.parent as? View)?.layoutParams


                val parentWidth = if (elementLayoutParent != null) {

                    when (elementLayoutParent.width) {
                        ViewGroup.LayoutParams.MATCH_PARENT -> "MATCH_PARENT"
                        ViewGroup.LayoutParams.WRAP_CONTENT -> "WRAP_CONTENT"
                        else -> "Specific size or unspecified"
                    }
                } else {
                    "Specific size or unspecified"
                }
                Logger.log("CONTAINER", "Parent width: $parentWidth")

                if (parent is LinearLayout) {
                    layoutParams = LinearLayout.LayoutParams(containerWidth, containerHeight)

                } else {
                    // Fall back to a default LayoutParams if not a LinearLayout
                    layoutParams = LinearLayout.LayoutParams(containerWidth, containerHeight)
                }
            }

            layoutParams.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )

            // In a LinearLayout this gravity positions the container across the parent's axis.
            layoutParams.gravity =
                alignmentGravity(properties.horiAlignment, properties.verAlignment)

            this.layoutParams = layoutParams
            Logger.log("Container Check", "not scrolable $containerWeight $containerHeight")
        }

        Logger.log("WEBVIEW", "HERE2")

        val bgImage = RoundedImageView(context)
        this.gimageView = bgImage

        // Zero-size params keep the image from taking any room until something resizes it.
        bgImage.layoutParams = LinearLayout.LayoutParams(0, 0)

        // The string copy of the scale mode is passed to RoundedTransformation so its crop matches
        // the view's scale type.
        var centerType = "fitCenter"
        // The safe call makes a null bgObjectFit compare unequal, so it falls back to FIT_CENTER.
        if (properties?.bgObjectFit.equals("cover")) {
            bgImage.scaleType = ImageView.ScaleType.CENTER_CROP
            centerType = "centerCrop"
        } else {
            bgImage.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        bgImage.setCornerRadius(properties.roundness)
        // Added before the WebView, so in the usual child drawing order the page draws over the
        // image.
        addView(bgImage)
        addView(contentLayout)


        val finalCenterType = centerType
        // On platform value 5 for app components, the asset becomes the container's background
        // instead of filling bgImage; both memory and disk caches are bypassed, so each new
        // container refetches it.
        if(NudgeSessionData.platformEnum == 5 && appComponent )
        {
            Picasso.get().load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .transform(
                    RoundedTransformation(
                        properties.roundness.toFloat(),
                        finalCenterType
                    )
                ).into(object : Target {
                    // A null bitmap only logs and leaves the current background unchanged.
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        val bitmapSizeInfo = if (bitmap != null) {
                            // Use the loaded bitmap as the container background
                            this@WebViewContainer.background = BitmapDrawable(this@WebViewContainer.resources, bitmap)
                            "Width: ${bitmap.width}, Height: ${bitmap.height}"
                        } else {
                            "Bitmap is null"
                        }
                        // Log the size information
                        Logger.log("DrawableSize", bitmapSizeInfo)
                    }

                    // A failed load only logs; the container keeps whatever background it already
                    // had.
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Logger.logError("DrawableSize","Bitmap failed to load ${e?.message}")
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Logger.log("DrawableSize","Preparing to load bitmap")
                    }
                }.also { bgTarget = it })
        }


        logViewSize(gParent, this, properties)

    }

    // Send data to web page
    // This will evaluate script with all the given data in the form of *JSON*
    // This can directly be accessed in the webViewContainer using *receiveDataFromAndroid* method
    private suspend fun sendDataToWebView(message: Map<String, String>) {

        // Example: status=success and receivedData=hi produce
        // {"status":"success","receivedData":"hi"}, which is then quoted so the page receives it
        // as a string and must parse it itself.
        val jsonObject = JSONObject(message)
        val jsonMessage = jsonObject.toString()

        // Pass the JSON text as a properly escaped JavaScript string literal
        val javascriptFun ="receiveDataFromAndroid(${JSONObject.quote(jsonMessage)})"

        // WebView calls must run on the main thread, so the script is evaluated there whichever
        // dispatcher the caller used.
        withContext(Dispatchers.Main) {
            ScriptEvaluator(this@WebViewContainer, javascriptFun).evaluate()
        }
    }


    /**
     * Inner so its callbacks can reach sendDataToWebView on the owning container.
     */
    inner class JsBridge {
        /**
         * The annotation exposes the method to page script; WebView invokes it on its own
         * background thread, not the main thread.
         */
        @JavascriptInterface
        fun sendDataToAndroid(data: String) {
            // Handle the data from the WebView
            println("Data from WebView: $data")
            // The reply echoes the received text unchanged alongside a fixed success status.
            val response = mapOf(
                "status" to "success",
                "receivedData" to data
            )

            // Send a response back to the WebView
            CoroutineScope(Dispatchers.IO).launch {
                // Launched on the IO dispatcher so the bridge thread returns at once;
                // sendDataToWebView switches to Main before touching the WebView.
                sendDataToWebView(response) // Send data to WebView
            }
        }

    }

}
