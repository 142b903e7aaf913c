/*
 * Builds a configurable container: a FrameLayout whose only child is a LinearLayout holding the
 * content, with both sized from a ContainerProperties model and from the kind of parent the
 * container will sit in. Construction runs in a fixed order. The linearContainer initializer
 * builds the inner layout first, then init sets this view's own layout params, applies color,
 * border and rounding through applyBackground, and finally adds the inner layout. applyBackground
 * can also delay loading a remote background image until the first layout pass, sending GIFs to
 * Glide through GifLoadTarget and other images to Picasso through BitmapLoadTarget. The class also
 * builds scratch-card views, loads images into callbacks, and opens a full-screen dialog whose
 * content ContainerLaunchCoroutine builds.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedCornerTransform
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.ScratchCardCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.TextProperties
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.HashMap

class ContainerView3(
    context: Context,
    val properties: ContainerProperties,
    parentView: ViewGroup,
    val cardType : Int


) : FrameLayout(context) {


    /**
     * Holds the Picasso target created by loadImage, so it stays strongly reachable while Picasso,
     * which references targets weakly, finishes the request.
     */
    var imageTarget: ImageLoadTarget? = null

    /**
     * Plays the same role for the background-image target that applyBackground creates.
     */
    private var bitmapTarget: BitmapLoadTarget? = null


    /**
     * Property initializers and init blocks run in declaration order, so this layout is fully
     * configured before init adds it as a child.
     */
    private val linearContainer = LinearLayout(context).apply {
        // Any orientation value other than "horizontal", including an unknown string, gives a
        // vertical layout.
        orientation = if (properties.orientation == "horizontal") {
            LinearLayout.HORIZONTAL
        } else {
            LinearLayout.VERTICAL
        }
        // Content alignment uses the companion mapping; for example, "center" and "bottom" give
        // CENTER_HORIZONTAL or BOTTOM.
        gravity = gravityFromAlignment(properties.horiContentAlignment, properties.verContentAlignment)

        // Apply padding
        setPadding(properties.padding.left,
            properties.padding.top,
            properties.padding.right,
            properties.padding.bottom )

        // Layout weight of the inner layout, -1 when no weight is applied
        var weight = -1
        // width and height are vals that must be assigned exactly once in every branch of the when
        // below, which Kotlin checks at compile time.
        val width: Int
        val height: Int

        // Determine the layout behavior based on the parent container type
        when (parentView) {
            is FrameLayout -> {
                // A full width or full height container takes a weight of 1
                width = when {
                    properties.width == "fullWidth" -> {
                        weight = 1
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    properties.width == "fixed" -> properties.constWidth
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }

                height = when {
                    properties.height == "fullHeight" -> {
                        weight = 1
                        ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    properties.height == "fixed" -> properties.constHeight
                    else -> ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            is LinearLayout -> {
                // If the parent is a LinearLayout, check for orientation
                val linearLayoutParent = parentView
                // Example: a horizontal parent with width "fullWidth" and height "fixed", where
                // constHeight is 200, gives MATCH_PARENT by 200 with weight 1.
                if (linearLayoutParent.orientation == LinearLayout.HORIZONTAL) {
                    // A full width container takes a weight of 1 and fills its parent
                    width = when {
                        // The inner container sits in this FrameLayout, which ignores weight, so a
                        // full-width inner container fills it with MATCH_PARENT.
                        properties.width == "fullWidth" -> {
                            weight = 1
                            ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        properties.width == "fixed" -> properties.constWidth
                        else -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    height = when {
                        // In a horizontal parent, a full height takes MATCH_PARENT but sets no
                        // weight.
                        properties.height == "fullHeight" -> ViewGroup.LayoutParams.MATCH_PARENT
                        properties.height == "fixed" -> properties.constHeight
                        else -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                } else {
                    // A full height container takes a weight of 1
                    width = when {
                        // In a vertical parent, a full width takes MATCH_PARENT but sets no
                        // weight.
                        properties.width == "fullWidth" -> ViewGroup.LayoutParams.MATCH_PARENT
                        properties.width == "fixed" -> properties.constWidth
                        else -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    height = when {
                        properties.height == "fullHeight" -> {
                            weight = 1
                            ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        properties.height == "fixed" -> properties.constHeight
                        else -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }
            }
            else -> {
                // For other parent types, the inner layout has no size
                width = 0
                height = 0
            }
        }
        // A weight is passed only when a branch above set it; in every case the params are
        // LinearLayout.LayoutParams.
        this.layoutParams = if (weight != -1) {
            LinearLayout.LayoutParams(width, height, weight.toFloat())
        } else {
            LinearLayout.LayoutParams(width, height)
        }


    }

    fun getRootContainer(): ViewGroup = this // Expose the root container

    fun getLinearContainer(): ViewGroup = linearContainer

    init {

        // Layout weight of this container, -1 when no weight is applied
        var weight = 1
        val width: Int
        var height = ViewGroup.LayoutParams.WRAP_CONTENT

        when (parentView) {
            is FrameLayout -> {
                // If the parent is a FrameLayout, use dp values or MATCH_PARENT/WRAP_CONTENT
                width = when {
                    properties.width == "fullWidth" -> ViewGroup.LayoutParams.MATCH_PARENT
                    properties.width == "fixed" -> {
                        weight = -1
                        properties.constWidth
                    }
                    else -> {
                        weight = -1
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                }

                when {
                    // Any height value other than "fullHeight" or "fixed" leaves the initial
                    // WRAP_CONTENT.
                    properties.height == "fullHeight" -> {
                        Logger.log("checking stepContainer", "36 f")

                        height = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    properties.height == "fixed" ->
                    {
                        Logger.log("checking stepContainer","36 f")
                        height = properties.constHeight
                        Logger.log("height101", properties.height)

                    }
                    else -> {
                        Logger.log("checking stepContainer", "36 w")
                    }
                }
            }

            is LinearLayout -> {
                // If the parent is a LinearLayout, check for orientation
                val linearLayoutParent = parentView
                // In a horizontal parent only "fullWidth" keeps weight 1; for example, width
                // "fixed" with constWidth 300 gives 300 by the computed height with no weight.
                if (linearLayoutParent.orientation == LinearLayout.HORIZONTAL) {
                    width = when {
                        properties.width == "fullWidth" -> ViewGroup.LayoutParams.MATCH_PARENT
                        properties.width == "fixed" -> {
                            weight = -1
                            properties.constWidth
                        }
                        else -> {
                            weight = -1
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        }
                    }
                    when {
                        // Here height never changes the weight, and an unknown height value stays
                        // WRAP_CONTENT.
                        properties.height == "fullHeight" -> height = ViewGroup.LayoutParams.MATCH_PARENT
                        properties.height == "fixed" -> {
                            Logger.log("height101", properties.height)
                            height = properties.constHeight
                        }
                    }
                } else {
                    // For vertical orientation, only a full height container keeps its weight
                    width = when {
                        properties.width == "fullWidth" -> ViewGroup.LayoutParams.MATCH_PARENT
                        properties.width == "fixed" -> properties.constWidth
                        else -> ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    when {
                        // In a vertical parent only "fullHeight" keeps weight 1; for example,
                        // width "fixed" with constWidth 320 and height "fullHeight" gives
                        // LinearLayout.LayoutParams(320, MATCH_PARENT, 1f).
                        properties.height == "fullHeight" -> height = ViewGroup.LayoutParams.MATCH_PARENT
                        properties.height == "fixed" -> {
                            height = properties.constHeight
                            weight = -1
                        }
                        else -> weight = -1
                    }
                }
            }

            else -> {
                // For other parent types, use MATCH_PARENT width and no height
                height = 0
                width = ViewGroup.LayoutParams.MATCH_PARENT
                weight = -1
            }
        }

        // FrameLayout parents get FrameLayout.LayoutParams, which carry gravity and margins but no
        // weight, so the weight computed in the FrameLayout branch is not used.
        if (parentView is FrameLayout) {
            Logger.log("checking stepContainer", "36 parent is frame")

            // Create LayoutParams with the FrameLayout-specific constants
            layoutParams = FrameLayout.LayoutParams(width, height).apply {

                gravity = alignmentToGravity(properties.horiAlignment, properties.verAlignment)
                setMargins(properties.margin.left, properties.margin.top, properties.margin.right, properties.margin.bottom)
            }
        } else {
            // Other parents, including the fallback case of MATCH_PARENT by 0, get
            // LinearLayout.LayoutParams, with the weight only when it is not -1.
            layoutParams = (if (weight != -1) {
                LinearLayout.LayoutParams(width, height, weight.toFloat())
            } else {
                LinearLayout.LayoutParams(width, height)
            }).apply {
                setMargins(properties.margin.left, properties.margin.top, properties.margin.right, properties.margin.bottom)
                gravity = alignmentToGravity(properties.horiAlignment, properties.verAlignment)
            }
            Logger.log("Container Check", "not scrolable ${weight} ${height}")
        }


        // Apply background
        applyBackground()
        // The inner layout is added after the background is set up, and it keeps the
        // LinearLayout.LayoutParams assigned in its initializer.
        addView(linearContainer)
    }

    /**
     * Sets the background in up to two steps, where the later step replaces the earlier one, and
     * then may schedule a remote image that replaces both once it loads. Each call registers a new
     * layout listener.
     */
    fun applyBackground() {
        Logger.log("Container Background", "${properties.hasBg}${properties.bgColor}")

        // Any roundness other than -1 produces a rounded drawable with 0 for all four edge widths;
        // when hasBg is false, the fill color and opacity are also 0.
        if (properties.roundness != -1) {// Create a rounded background drawable based on the hasBg and hasBorder properties

            // Color.parseColor throws IllegalArgumentException for an unparseable bgColor, and
            // nothing here catches it, so construction of the view fails.
            val backgroundDrawable = if (properties.hasBg) BorderDrawable(
                0f,0f,0f,0f,
                0,
                properties.roundness,
                0,
                Color.parseColor(properties.bgColor),
                properties.bgOpacity
            ) else BorderDrawable(
                0f,0f,0f,0f,
                0,
                properties.roundness,
                0,
               0,
                0
            )

            this.background = backgroundDrawable // Set it as the view's background
        }
        // When there is a border, this drawable replaces the one from the roundness step, so it
        // carries the fill as well. Without hasBg it still parses bgColor and passes 0 for the
        // fill opacity, so bgColor must be parseable either way.
        if (properties.hasBorder) {   // Create a rounded background drawable based on the hasBg and hasBorder properties

            val backgroundDrawable = if (properties.hasBg) BorderDrawable(
                properties.border.top.toFloat(),properties.border.right.toFloat(),properties.border.bottom.toFloat(),properties.border.left.toFloat(),
                Color.parseColor(properties.borderColor),
                properties.roundness,
                properties.borderOpacity, // Border opacity

                Color.parseColor(properties.bgColor),
                properties.bgOpacity // Background opacity
            ) else BorderDrawable(
                properties.border.top.toFloat(),properties.border.right.toFloat(),properties.border.bottom.toFloat(),properties.border.left.toFloat(),
                Color.parseColor(properties.borderColor),
                properties.roundness,
                properties.borderOpacity, // Border opacity

                Color.parseColor(properties.bgColor),
                0 // Background opacity
            )

            this.background = backgroundDrawable // Set it as the view's background
        }

        val bgUrl = properties.asset

        // A remote image is requested only when hasBg is true and asset is neither null nor empty.
        if(properties.hasBg)
        {
            bgUrl?.let { Logger.log("bgUrl", it) }

            if (bgUrl != null && bgUrl.isNotEmpty()==true) {
                // Loading waits for layout because both loaders need the container's measured
                // width and height.
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (width > 0 && height > 0) {
                            Logger.log("size NudgeContainer1", "${width} ${height} ${properties.asset}")

                            val containerAsset= properties.asset!!
                            val updatedContainerAsset = AssetUrlResolver.resolveAssetUrl(containerAsset)

                            // The loader is chosen only by the URL suffix, ignoring case:
                            // "promo.GIF" goes to Glide, while "promo.gif?v=2" does not end in
                            // ".gif" and goes to Picasso.
                            val isGif = updatedContainerAsset.endsWith(".gif", ignoreCase = true)

                            if (isGif) {
                                // Use Glide for GIF loading
                                Glide.with(context)
                                    .asGif()
                                    .load(updatedContainerAsset)
                                    .into(GifLoadTarget(this@ContainerView3))
                            } else {

                                // Use Picasso for other images. Picasso holds targets by weak
                                // reference, so the target is stored on the view.
                                val target = BitmapLoadTarget(this@ContainerView3)
                                bitmapTarget = target
                                // Picasso resizes to the view size and applies the corner
                                // transform; BitmapLoadTarget then scales the result again to the
                                // size at delivery time.
                                Picasso.get()
                                    .load(updatedContainerAsset)
                                    .resize(width, height)
                                    .transform(
                                        RoundedCornerTransform(0f,0f,0f,0f,
                                            properties.roundness
                                        )
                                    )
                                    .into(target)
                            }
                        }
                        // The listener is removed after its first callback whether or not a load
                        // started, so if the view still has zero size at that point, no image is
                        // requested.
                        viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                })
            }
        }


    }




    companion object {
        /**
         * Loads url through Picasso into an ImageLoadTarget that forwards the result to callback.
         * Storing the target on container.imageTarget keeps it alive and replaces any earlier
         * target.
         */
        fun loadImage(
            container: ContainerView3, url: String, callback: ScratchCardCallback
        ) {

            val imageTarget = ImageLoadTarget(container,callback)
            container.imageTarget = imageTarget

            Picasso.get().load(url)
                .transform(RoundedCornerTransform(0f,0f,0f,0f, 0, 0))  // Apply the custom transformation
                .into(imageTarget)
        }

        /**
         * Maps alignment strings to Gravity flags. An unknown string maps to NO_GRAVITY, which is
         * 0, so OR-ing leaves the other axis as it is; for example, "right" and "top" give END or
         * TOP, and "x" and "top" give TOP alone.
         */
        fun gravityFromAlignment(horizontal: String, vertical: String): Int {
            val horizontalGravity = when (horizontal) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.NO_GRAVITY
            }

            val verticalGravity = when (vertical) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> Gravity.NO_GRAVITY
            }

            return horizontalGravity or verticalGravity
        }
    }

    /**
     * Scratching is first set to the inverse of instantReveal and is then forced off for cardType
     * 2, 3 or 4; for example, instantReveal false with cardType 3 gives a card that cannot be
     * scratched. The returned view is full width by constHeight, uses the container's roundness as
     * its corner radius and is not attached to any parent.
     */
    fun createScratchCardView(
        instantReveal: Boolean,
        context: Context,
        drawable: Drawable,
        listener: ScratchCardView.OnScratchListener, // Listener passed for scratch events
        constHeight: Int, // Height passed dynamically
        pagebuilder : String

            ): ScratchCardView {
        val linearLayout = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        linearLayout.layoutParams = layoutParams

        // Initialize ScratchCardView
        val scratchCardView = ScratchCardView(context).apply {
            setScratchEnabled(!instantReveal)

            setImageDrawable(drawable) // Use setImageDrawable as per ScratchCardView's method signature

            setCornerRadius(properties.roundness.toFloat())


            // Assign the listener to ScratchCardView
            setOnScratchListener(listener)


            if (cardType == 2 || cardType == 3||cardType == 4) {
                setScratchEnabled(false) // Disable scratch functionality if cardType is 2, 3 or 4
            }
            this.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                constHeight
            )
        }

        return scratchCardView // Return the ScratchCardView instance
    }

    // Converts alignment to gravity
    fun alignmentToGravity(horizontal: String, vertical: String): Int {
        // Uses the same mapping as the companion gravityFromAlignment, but init applies it to this
        // container's placement in its parent rather than to its content.
        val horizontalGravity = when (horizontal) {
            "left" -> Gravity.START
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.NO_GRAVITY
        }

        val verticalGravity = when (vertical) {
            "top" -> Gravity.TOP
            "center" -> Gravity.CENTER_VERTICAL
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.NO_GRAVITY
        }

        return horizontalGravity or verticalGravity
    }


    /**
     * Opens a full-screen dialog from the scratch_card_popup layout and fills its content
     * container by running ContainerLaunchCoroutine with the given payloads, click callbacks, page
     * JSON and views. onDismiss runs once for each dismissal of the dialog.
     */
    fun showCustomDialog(
        element: JSONObject?,
        pagebuilder: String,
        nudge: JSONObject?,
        onDismiss: () -> Unit,
        elementView: ViewGroup,
        parentViewGroup: ViewGroup,
        delay: HashMap<String, String>,
        timer: Int?,
        nudgePayload: JSONObject?,
        awardPayload: JSONObject?,
        onButtonClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onTextClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onImageClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onContainerClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onTimerClicked: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onswipeClick: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onCustomClick: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?, index: Int, pagejson: JSONObject
    ) {

        // Ensure the context is valid
        val context = context!!
        val popupView: View
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        val inflater = LayoutInflater.from(dialog.context) // Correct way to get LayoutInflater
        // Inflating with a null root drops the root's XML layout attributes, which is why the
        // window size is set explicitly below.
        popupView = inflater.inflate(R.layout.scratch_card_popup, null)


        // findViewById returns null when the layout lacks the id, and !! then throws
        // NullPointerException before the dialog is shown.
        val btnClose = popupView.findViewById<ImageView>(R.id.btn_close)!!

        val contentContainer = popupView.findViewById<ViewGroup>(R.id.scratchCardConatiner)!!

        // Dispatchers.Main posts the coroutine, so when this is called on the main thread the
        // content is built after this method returns, that is, after dialog.show().
        CoroutineScope(Dispatchers.Main).launch {
            // A null onCustomClick is replaced by a no-op, so the builder always receives a
            // callable; the literal true and the index are passed through unchanged.
            ContainerLaunchCoroutine(
                pagebuilder,
                contentContainer,
                nudgePayload,
                awardPayload,
                nudge,
                onButtonClick,
                onTextClick,
                onImageClick,
                onContainerClick,
                onTimerClicked,
                onswipeClick,
                onCustomClick ?: { _, _, _, _, _, _ -> },
                delay,
                timer,
                true,
                index,
                element,
                pagejson,
                parentViewGroup,
                elementView
            ).launch()
        }

        dialog.setContentView(popupView)

        // Set the dialog to full-screen
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT
        )

        // Set the background to transparent
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // Handle close button click
        btnClose.setOnClickListener {
            // Dismissing fires the dismiss listener below, so the close button reaches onDismiss
            // through it.
            dialog.dismiss()
        }

        // Handle the dialog dismiss event to trigger the onDismiss callback
        dialog.setOnDismissListener {
            // The listener also runs when the dialog is dismissed in other ways, such as by the
            // back key.
            onDismiss.invoke() // Call onDismiss when dismissed
        }


        Logger.log("taskcompleted", "showCustomDialogCalled2")
        // Show the dialog
        dialog.show()
        Logger.log("taskcompleted", "showCustomDialogCalled3")

    }

}
