/*
 * Builds a dropdown control as a FrameLayout that wraps a Spinner and configures it from a
 * ContainerProperties description. The constructor sets the adapter and picks the starting item
 * from a resolved template value. It then sizes both the Spinner and this wrapper according to the
 * parent's type and orientation, and adds a rounded image view and the Spinner as children. When
 * the platform value and imageEnabled allow, it starts a Picasso background load, and it finishes
 * with setupBackground. Each later user choice goes through SpinnerSelectionListener, which stores
 * the value in selectedOption, writes it back through VariantVars and calls containerClickHandler.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import com.google.gson.JsonArray
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedTransformation
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.VariantVars
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

class SelectContainerView(
    context: Context,
    private val properties: ContainerProperties,
    parent: ViewGroup,
    private val containerClickHandler: () -> Unit,
    var imageEnabled: Boolean,
    taskId: String
) : FrameLayout(context) {

    /**
     * Wrapping the context in R.style.MyLibraryTheme gives the Spinner that style's attributes
     * instead of the host app's theme.
     */
    val themedContext = ContextThemeWrapper(context, R.style.MyLibraryTheme)
    /**
     * This Spinner is the dropdown itself, and getLinearContainer returns it to callers.
     */
    private val linearContainer = Spinner(themedContext)
    /**
     * This stays null until the listener accepts a selection, and after that it holds the value of
     * the last item chosen.
     */
    var selectedOption: String? = null
    /**
     * Picasso holds targets only weakly, so this field keeps the anonymous Target alive until its
     * callback arrives.
     */
    private var backgroundTarget: Target? = null

    init {
        linearContainer.gravity = toSpinnerGravity(
            properties.horiContentAlignment,
            properties.verContentAlignment
        )
        // The dropdown arrow is tinted with the font color, and Color.parseColor throws
        // IllegalArgumentException if fontColor is not a valid color string.
        linearContainer.backgroundTintList = ColorStateList.valueOf(
            Color.parseColor(properties.fontColor)
        )

        // When items is null no adapter is built, the Spinner stays empty and the listener later
        // gets a null adapter.
        val adapter = properties.items?.let {
            AssetSpinnerAdapter(context, it, properties.bgColor, properties)
        }
        adapter?.let { linearContainer.adapter = it }

        properties.items?.let { items ->
            val preserialized = VariantVars.resolveTemplate(properties.selectedValue, taskId)
            val (parsedValue, _) = preserialized
            // If the template resolves to null, no selection is applied and the Spinner keeps
            // position 0.
            parsedValue?.let { actualValue ->
                val selectedIndex = findItemIndex(items, actualValue)
                linearContainer.setSelection(selectedIndex, false)
            }
        }

        // Passing false to setSelection moves to the current position without animation, and this
        // happens before any listener is attached.
        linearContainer.setSelection(linearContainer.selectedItemPosition, false)
        // The suppress flag starts false, so the first selection event the Spinner reports is not
        // skipped.
        val spinnerListener = SpinnerSelectionListener(
            suppressNextSelection = false,
            options = adapter,
            owner = this,
            taskId = taskId
        )

        linearContainer.onItemSelectedListener = spinnerListener
        linearContainer.setPadding(
            properties.padding.left,
            properties.padding.top,
            properties.padding.right,
            properties.padding.bottom
        )

        val spinnerWidth: Int
        val spinnerHeight: Int
        // The value -1 marks "no weight", and the params step at the end picks a constructor with
        // or without weight based on it.
        var spinnerWeight: Int

        // Inside a FrameLayout parent, either fullWidth or fullHeight turns on weight 1, and
        // fullHeight does so even after a fixed or wrap width has set it to -1.
        if (parent is FrameLayout) {
            if (properties.width == "fullWidth") {
                spinnerWeight = 1
                spinnerWidth = LinearLayout.LayoutParams.MATCH_PARENT
            } else {
                spinnerWidth = if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                spinnerWeight = -1
            }

            if (properties.height == "fullHeight") {
                spinnerWeight = 1
                spinnerHeight = LinearLayout.LayoutParams.MATCH_PARENT
            } else {
                spinnerHeight = if (properties.height == "fixed") properties.constHeight else LinearLayout.LayoutParams.WRAP_CONTENT
            }
        } else if (parent is LinearLayout) {
            // In a horizontal LinearLayout only the width can carry weight. For example, width
            // "fixed" with constWidth 200 and height "fullHeight" gives LayoutParams(200,
            // MATCH_PARENT) with no weight.
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") {
                    spinnerWeight = 1
                    spinnerWidth = LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    spinnerWidth = if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                    spinnerWeight = -1
                }
                spinnerHeight = when (properties.height) {
                    "fullHeight" -> LinearLayout.LayoutParams.MATCH_PARENT
                    "fixed" -> properties.constHeight
                    else -> LinearLayout.LayoutParams.WRAP_CONTENT
                }
            } else { // vertical
                // In a vertical LinearLayout the width is never weighted, and only fullHeight
                // gives weight 1.
                spinnerWidth = when (properties.width) {
                    "fullWidth" -> LinearLayout.LayoutParams.MATCH_PARENT
                    "fixed" -> properties.constWidth
                    else -> LinearLayout.LayoutParams.WRAP_CONTENT
                }
                if (properties.height == "fullHeight") {
                    spinnerWeight = 1
                    spinnerHeight = LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    spinnerHeight = if (properties.height == "fixed") properties.constHeight else LinearLayout.LayoutParams.WRAP_CONTENT
                    spinnerWeight = -1
                }
            }
        } else {
            // For any other parent type the Spinner is sized 0 by 0.
            spinnerWidth = 0
            spinnerHeight = 0
            spinnerWeight = -1
        }

        // These are LinearLayout params whatever the parent type is, and the weight is only passed
        // when the sentinel was replaced.
        val spinnerParams = if (spinnerWeight != -1) {
            LinearLayout.LayoutParams(spinnerWidth, spinnerHeight, spinnerWeight.toFloat())
        } else {
            LinearLayout.LayoutParams(spinnerWidth, spinnerHeight)
        }

        linearContainer.layoutParams = spinnerParams

        Logger.log("SHB REV CON ", "${properties.height} ${properties.width} ${properties.bgColor}")
        // Only an explicit false hides the wrapper. A null visibility leaves it visible.
        if (properties.visibility == false) {
            visibility = View.GONE
        }

        val containerWidth: Int
        val containerHeight: Int
        var containerWeight: Int

        // The wrapper sizing repeats the Spinner rules, but in the FrameLayout case
        // containerWeight is never read, because FrameLayout.LayoutParams has no weight.
        if (parent is FrameLayout) {
            if (properties.width == "fullWidth") {
                containerWeight = 1
                containerWidth = LinearLayout.LayoutParams.MATCH_PARENT
            } else {
                containerWidth = if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                containerWeight = -1
            }

            if (properties.height == "fullHeight") {
                Logger.log("checking stepContainer", "36 f")
                containerHeight = LinearLayout.LayoutParams.MATCH_PARENT
            } else if (properties.height == "fixed") {
                Logger.log("checking stepContainer", "36 f")
                containerHeight = properties.constHeight
                Logger.log("height101", properties.height)
            } else {
                Logger.log("checking stepContainer", "36 w")
                containerHeight = LinearLayout.LayoutParams.WRAP_CONTENT
            }
        } else if (parent is LinearLayout) {
            if (parent.orientation == LinearLayout.HORIZONTAL) {
                if (properties.width == "fullWidth") {
                    containerWeight = 1
                    containerWidth = LinearLayout.LayoutParams.MATCH_PARENT
                } else {
                    containerWidth = if (properties.width == "fixed") properties.constWidth else LinearLayout.LayoutParams.WRAP_CONTENT
                    containerWeight = -1
                }
                containerHeight = if (properties.height == "fullHeight") {
                    LinearLayout.LayoutParams.MATCH_PARENT
                } else if (properties.height == "fixed") {
                    Logger.log("height101", properties.height)
                    properties.constHeight
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
            } else { // vertical
                containerWidth = when (properties.width) {
                    "fullWidth" -> LinearLayout.LayoutParams.MATCH_PARENT
                    "fixed" -> properties.constWidth
                    else -> LinearLayout.LayoutParams.WRAP_CONTENT
                }
                if (properties.height == "fullHeight") {
                    containerWeight = 1
                    containerHeight = LinearLayout.LayoutParams.MATCH_PARENT
                } else if (properties.height == "fixed") {
                    containerWeight = -1
                    containerHeight = properties.constHeight
                } else {
                    containerWeight = -1
                    containerHeight = LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }
        } else {
            containerWidth = LinearLayout.LayoutParams.MATCH_PARENT
            containerHeight = 0
            containerWeight = -1
        }

        Logger.log("padding", properties.padding.toString())

        // A FrameLayout parent places the wrapper by gravity and margins. Every other parent gets
        // LinearLayout params with the same margins and gravity.
        if (parent is FrameLayout) {
            Logger.log("checking stepContainer", "36 parent is frame")
            val layoutParams = FrameLayout.LayoutParams(containerWidth, containerHeight).apply {
                gravity = toLayoutGravity(properties.horiAlignment, properties.verAlignment)
                setMargins(
                    properties.margin.left,
                    properties.margin.top,
                    properties.margin.right,
                    properties.margin.bottom
                )
            }
            this.layoutParams = layoutParams
        } else {
            val layoutParams: LinearLayout.LayoutParams = if (containerWeight != -1) {
                LinearLayout.LayoutParams(containerWidth, containerHeight, containerWeight.toFloat())
            } else {
                // The grandparent's width mode is only looked up so it can be logged, and the
                // params built here do not depend on it.
                val parentView = parent.parent as? View
                val parentParams = parentView?.layoutParams
                val parentWidthDescription = when {
                    parentParams?.width == ViewGroup.LayoutParams.MATCH_PARENT -> "Parent width: MATCH_PARENT"
                    parentParams?.width == ViewGroup.LayoutParams.WRAP_CONTENT -> "Parent width: WRAP_CONTENT"
                    else -> "Parent width: Specific size or unspecified"
                }
                Logger.log("CONTAINER", properties.bgColor)
                Logger.log("CONTAINER", parentWidthDescription)
                LinearLayout.LayoutParams(containerWidth, containerHeight)
            }

            layoutParams.setMargins(
                properties.margin.left,
                properties.margin.top,
                properties.margin.right,
                properties.margin.bottom
            )
            layoutParams.gravity = toLayoutGravity(properties.horiAlignment, properties.verAlignment)
            this.layoutParams = layoutParams
            Logger.log("Container Check", "not scrolable $containerWeight $containerHeight")
        }



        // The rounded image view gets zero-size params and is added before the Spinner, so it sits
        // below the Spinner in the frame's drawing order.
        val imageView = RoundedImageView(context).apply {
            layoutParams = LinearLayout.LayoutParams(0, 0)
        }
        val transform: String
        // Only "cover" maps to CENTER_CROP. Any other bgObjectFit value, including null, falls
        // back to FIT_CENTER, and the matching name is passed on to RoundedTransformation.
        if (properties.bgObjectFit == "cover") {
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            transform = "centerCrop"
        } else {
            imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            transform = "fitCenter"
        }
        imageView.cornerRadius = properties.roundness.toFloat()
        addView(imageView)
        addView(linearContainer)
        // The background image is fetched only when platformEnum is 5 and imageEnabled is true. In
        // that case properties.asset must be non-null, because the !! throws otherwise.
        if (NudgeSessionData.platformEnum == 5 && imageEnabled) {
            // Both memory and network cache policies are set to NO_CACHE and NO_STORE, so every
            // construction fetches the asset again and never stores it.
            Picasso.get()
                .load(AssetUrlResolver.resolveAssetUrl(properties.asset!!))
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                .transform(RoundedTransformation(properties.roundness.toFloat(), transform))
                .into(object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        // A loaded bitmap becomes this wrapper's background as a BitmapDrawable,
                        // replacing whatever drawable was set before the callback ran. A null
                        // bitmap only produces a log line.
                        val message = bitmap?.let { nonNullBitmap ->
                            val drawable = BitmapDrawable(resources, nonNullBitmap)
                            this@SelectContainerView.background = drawable
                            "Width: ${nonNullBitmap.width}, Height: ${nonNullBitmap.height}"
                        } ?: "Bitmap is null"
                        Logger.log("DrawableSize", message)
                    }
                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        Logger.error("DrawableSize", "Bitmap failed to load ${e?.message}")
                    }
                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        Logger.log("DrawableSize", "Preparing to load bitmap")
                    }
                }.also { backgroundTarget = it })
        }
        // Runs after both children are added and after the image request has started, so the
        // Spinner exists for the post and layout listener set up inside.
        setupBackground(imageView, linearContainer, properties)
    }

    /**
     * Applies up to two background drawables in order, with the border drawable replacing the
     * rounded fill when both apply. When asset is non-empty it also attaches a temporary global
     * layout listener.
     */
    fun setupBackground(imageView: RoundedImageView, view: Spinner, properties: ContainerProperties) {
        Logger.log("Container Inteaction", properties.hasBg.toString() + properties.bgColor)
        // A roundness of -1 skips the rounded fill entirely. Any other value sets a BorderDrawable
        // with zero border widths and clips the view to a rounded outline of that radius.
        if (properties.roundness != -1) {
            // When hasBg is true the fill uses bgColor at bgOpacity. Otherwise every color and
            // opacity argument is 0, which gives a transparent drawable that still carries the
            // radius.
            val color = if (properties.hasBg) {
                BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    0,
                    properties.roundness,
                    0,
                    Color.parseColor(properties.bgColor),
                    properties.bgOpacity
                )
            } else {
                BorderDrawable(
                    0f,
                    0f,
                    0f,
                    0f,
                    0,
                    properties.roundness,
                    0,
                    0,
                    0
                )
            }
            val outlineProvider = RoundedOutlineProvider(properties.roundness.toFloat())
            this.outlineProvider = outlineProvider
            this.clipToOutline = true
            this.background = color
        }
        // With hasBorder the drawable and outline set above are replaced. bgColor is parsed even
        // when hasBg is false, where only the opacity drops to 0, so it must still be a valid
        // color string.
        if (properties.hasBorder) {
            val color = if (properties.hasBg) {
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    Color.parseColor(properties.bgColor),
                    properties.bgOpacity
                )
            }else{
                BorderDrawable(
                    properties.border.top,
                    properties.border.right,
                    properties.border.bottom,
                    properties.border.left,
                    Color.parseColor(properties.borderColor),
                    properties.roundness,
                    properties.borderOpacity,
                    Color.parseColor(properties.bgColor),
                    0
                )
            }
            val outlineProvider = RoundedOutlineProvider(properties.roundness.toFloat())
            this.outlineProvider = outlineProvider
            this.clipToOutline = true
            this.background = color
        }

        if (properties.hasBg) {
            properties.asset?.let { asset ->
                Logger.log("bgUrl", asset)
            }

            // Nothing happens here unless hasBg is true and asset is non-empty.
            if (!properties.asset.isNullOrEmpty()) {
                val layoutListener = ContainerLayoutListener(
                    this@SelectContainerView,
                    properties,
                    imageView
                )

                // Posting waits until the Spinner has been laid out, so the logged size is its
                // measured size and not 0.
                view.post {
                    logViewSize(view, this@SelectContainerView, properties)
                }

                val handler = Handler(Looper.getMainLooper())
                // The listener stays attached for 500 ms when platformEnum is 1 and for 3000 ms on
                // any other platform.
                val time = if (NudgeSessionData.platformEnum != 1) 3000L else 500L

                handler.postDelayed({
                    removeLayoutListener(this@SelectContainerView, properties, view, layoutListener)
                }, time)

                // The listener is attached synchronously on this thread, so it is already
                // registered before the delayed removal posted above can run.
                view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
            }
        }
    }

    fun getLinearContainer(): ViewGroup = linearContainer

    /**
     * Checks each option's "value" against selectedValue by JSON type. Strings and booleans must
     * be equal, and numbers are compared as doubles, so an Int 2 matches a JSON 2.0. Options
     * without "value" are skipped, and an element that is not a JSON object throws.
     */
    fun findItemIndex(options: JsonArray, selectedValue: Any): Int {
        for (i in 0 until options.size()) {
            val option = options[i].asJsonObject
            val value = if (option.has("value")) option.get("value") else continue

            when (selectedValue) {
                is String -> if (value.isJsonPrimitive && value.asJsonPrimitive.isString && value.asString == selectedValue) return i
                is Number -> if (value.isJsonPrimitive && value.asJsonPrimitive.isNumber && value.asDouble == selectedValue.toDouble()) return i
                is Boolean -> if (value.isJsonPrimitive && value.asJsonPrimitive.isBoolean && value.asBoolean == selectedValue) return i
            }
        }
        // Without a match the first item, index 0, is used, which is the same as the default
        // position.
        return 0
    }

    /**
     * A one-shot flag lets the next selection event be ignored. Every other event resolves the
     * adapter's value for the position and pushes it to the owner.
     */
    private class SpinnerSelectionListener(
        private var suppressNextSelection: Boolean = false,
        private val options: AssetSpinnerAdapter?,
        private val owner: SelectContainerView,
        private val taskId: String
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // The flag is cleared before returning, so only one event is ever swallowed for each
            // time it is set.
            if (suppressNextSelection) {
                suppressNextSelection = false
                return
            }

            // When the adapter is null or returns null for the position, the owner is not updated
            // and containerClickHandler is not called.
            val actualValue = options?.getSelectedValue(position)
            Logger.log("Spinner", "Selected value: $actualValue")

            actualValue?.let {
                owner.selectedOption = it
                // The choice is written to the global variable that the selectedValue template
                // ("{{G.key}}") names, the one resolved at init to pick the starting item.
                VariantVars.replaceTemplateVar(owner.properties.selectedValue, it, taskId)
                owner.containerClickHandler()
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {}
    }

    companion object {
        /**
         * Converts pixels to dp by dividing by the display density and truncating. For example,
         * 300 px at density 2.0 logs 150 dp. It throws if NudgeSessionData.context is null.
         */
        private fun logViewSize(view: View, owner: SelectContainerView, properties: ContainerProperties) {
            val widthInPixels = view.width
            val heightInPixels = view.height

            val density = NudgeSessionData.context!!.resources.displayMetrics.density

            val widthInDp = (widthInPixels / density).toInt()
            val heightInDp = (heightInPixels / density).toInt()

            Logger.log("imgbg105", " $widthInDp and height $heightInDp for assets ${properties.bgColor}")
        }

        /**
         * Called from the delayed handler in setupBackground. It detaches the same
         * ContainerLayoutListener instance that was registered, after logging the wrapper's
         * current size.
         */
        private fun removeLayoutListener(
            owner: SelectContainerView,
            properties: ContainerProperties,
            view: View,
            listener: ContainerLayoutListener
        ) {
            Logger.log("container1010", " ${owner.width} and height ${owner.height} for assets ${NudgeSessionData.baseAssetUrl}${properties.asset} removed")
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }

        /**
         * Unknown or unmatched strings map to NO_GRAVITY, which is 0, so OR-ing keeps only the
         * axis that matched. For example, ("center", "bottom") gives CENTER_HORIZONTAL or BOTTOM,
         * and ("x", "top") gives TOP.
         */
        fun toSpinnerGravity(horizontal: String, vertical: String): Int {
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
            return horizontalGravity or verticalGravity
        }

        // Converts horizontal and vertical alignment to gravity for the container
        fun toLayoutGravity(horizontal: String, vertical: String): Int {
            // Uses the same mapping as toSpinnerGravity, but the result is applied to this
            // wrapper's layout params and not to the Spinner's content.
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
            return horizontalGravity or verticalGravity
        }
    }
}
