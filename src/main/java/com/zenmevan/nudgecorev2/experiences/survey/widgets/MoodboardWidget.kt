/*
 * Builds a vertical survey card for a mood-rating question: a "Choose Rating" label, the styled
 * question and description texts, an optional bordered image, and a row of five emoji buttons. The
 * constructor sets vertical orientation and calls render once, which builds and adds every child
 * in that order. The image bitmap is then fetched on an IO coroutine by SurveyImageTargetLoader.
 * Tapping an emoji goes to onRatingClicked, which stores the index in selectedRating, swaps the
 * drawables in the row, and reports the 1-based rating to the SelectionListener after a short
 * delay.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ColorUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * The listener is the only way a chosen rating leaves this view; it receives a JSONArray, not the
 * numeric index.
 */
class MoodboardWidget(
    context: ContextThemeWrapper?,
    question: SurveyQuestion,
    private val onSelectionChangedListener: SelectionListener
) : LinearLayout(context) {

    /**
     * Only the size of this array is used here: it sets how many emoji items render creates, five.
     */
    private val ratingLabels = arrayOf("Very bad", "Bad", "Okayish", "Good", "Amazing!")
    /**
     * The selected and unselected drawable arrays are index-aligned with each other and with
     * ratingLabels, since onRatingClicked reads both with the same index j.
     */
    private val selectedEmojiIds = arrayOf(
        R.drawable.first_emoji,
        R.drawable.second_emoji,
        R.drawable.third_emoji,
        R.drawable.fourth_emoji,
        R.drawable.fifth_emoji
    )
    private val unselectedEmojiIds = arrayOf(
        R.drawable.first_emoji_unselected,
        R.drawable.second_emoji_unselected,
        R.drawable.third_emoji_unselected,
        R.drawable.fourth_emoji_unselected,
        R.drawable.fifth_emoji_unselected
    )
    /**
     * -1.0 means no rating chosen yet; it holds a 0-based index as a Double and is compared
     * against Int positions.
     */
    private var selectedRating = -1.0

    init {
        Log.d("moodboard", "widget called")
        orientation = VERTICAL
        ColorUtils.parseColorOrDefault(question.primaryColor)
        ColorUtils.parseColorOrDefault(question.secondaryColor)
        // render runs inside init, so the whole view tree exists as soon as the constructor
        // returns.
        render(question)
    }

    fun render(question: SurveyQuestion) {
        // The widget wraps its width, fills the parent's height and centres its children.
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER
        layoutParams = params

        orientation = VERTICAL
        gravity = Gravity.CENTER

        val image = question.image
        val imageView = RoundedImageView(context)
        Log.d("Image Roundness", image?.roundness.toString())

        // The corner radius falls back to 60 before scaling when there is no image or no
        // roundness.
        imageView.setCornerRadius(
            ScaleUtils.scaleWidth(
                image?.roundness ?: 60,
                context,
                false
            ).toFloat()
        )

        val imageWidth = ScaleUtils.scaleWidth(image?.width ?: 0, context, false)
        var imageHeight = ScaleUtils.scaleHeight(image?.height ?: 0, context, false)
        // Without an asset the height is forced to 0, so the image box takes no vertical space
        // while keeping its width.
        if (image?.asset == null) {
            imageHeight = 0
        }

        val padding = image?.padding
        // The image is inset by the container's padding and the border width
        val innerWidth = imageWidth - ScaleUtils.scaleWidth(padding?.left ?: 0, context, false) - ScaleUtils.scaleWidth(padding?.right ?: 0, context, false) - (image?.border?.top ?: 0)
        // The picture is inset by the padding on both sides plus the border width; with scaled
        // width 300, scaled paddings 10 and 10 and border top 2, the image view gets 300 - 10 - 10
        // - 2 = 278 px. The height subtracts the same border.top value.
        val innerHeight = imageHeight - ScaleUtils.scaleHeight(padding?.top ?: 0, context, false) - ScaleUtils.scaleHeight(padding?.bottom ?: 0, context, false) - (image?.border?.top ?: 0)

        val imageParams = LayoutParams(innerWidth, innerHeight)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        Log.d("Image Dimension", "$imageWidth, $imageHeight")

        // An unknown or missing alignment leaves 0. The two parts are OR-ed below, so "right" with
        // "top" gives END|TOP, and two missing values give no gravity.
        var horizontalGravity = 0
        when (image?.horiAlignment) {
            "right" -> horizontalGravity = Gravity.END
            "left" -> horizontalGravity = Gravity.START
            "center" -> horizontalGravity = Gravity.CENTER_HORIZONTAL
        }

        var verticalGravity = 0
        when (image?.verAlignment) {
            "top" -> verticalGravity = Gravity.TOP
            "center" -> verticalGravity = Gravity.CENTER_VERTICAL
            "bottom" -> verticalGravity = Gravity.BOTTOM
        }

        val gravity = horizontalGravity or verticalGravity
        imageParams.gravity = gravity
        imageView.layoutParams = imageParams

        // This box has the full scaled size and carries the padding, margins and border; the image
        // view sits inside it at the inner size, so padding and border stay visible around the
        // picture.
        val imageBorderLayout = LinearLayout(context)
        val lpLayout = LayoutParams(imageWidth, imageHeight)
        imageBorderLayout.gravity = gravity
        lpLayout.gravity = gravity

        val paddingLeft = ScaleUtils.scaleWidth(padding?.left ?: 0, context, false)
        val paddingTop = ScaleUtils.scaleHeight(padding?.top ?: 0, context, false)
        val paddingRight = ScaleUtils.scaleWidth(padding?.right ?: 0, context, false)
        val paddingBottom = ScaleUtils.scaleHeight(padding?.bottom ?: 0, context, false)
        imageBorderLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

        val margin = image?.margin
        val marginLeft = ScaleUtils.scaleWidth(margin?.left ?: 0, context, false)
        val marginTop = ScaleUtils.scaleHeight(margin?.top ?: 0, context, false)
        val marginRight = ScaleUtils.scaleWidth(margin?.right ?: 0, context, false)
        val marginBottom = ScaleUtils.scaleHeight(margin?.bottom ?: 0, context, false)
        lpLayout.setMargins(marginLeft, marginTop, marginRight, marginBottom)

        imageBorderLayout.layoutParams = lpLayout
        imageBorderLayout.addView(imageView)

        val outerLayout = LinearLayout(context)
        val lpOuter = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        outerLayout.gravity = gravity
        lpOuter.gravity = gravity

        outerLayout.addView(imageBorderLayout)

        // The border is drawn only when hasBorder is exactly true; null counts as false. All four
        // sides use border.top, the color falls back to "#FFFFFF" and the opacity to 0.
        if (image?.hasBorder == true) {
            val borderDrawable = BorderDrawable(
                image?.border?.top?.toFloat() ?: 0f,
                image?.border?.top?.toFloat() ?: 0f,
                image?.border?.top?.toFloat() ?: 0f,
                image?.border?.top?.toFloat() ?: 0f,
                ColorUtils.parseColorOrDefault(image?.borderColor ?: "#FFFFFF"),
                image?.roundness?.toFloat() ?: 0f,
                image?.borderOpacity ?: 0,
                0,
                0
            )
            // The rounded outline clips the bordered image box
            imageBorderLayout.outlineProvider = RoundedOutlineProvider(
                image?.roundness?.toFloat() ?: 0f
            )
            // Clipping needs both the outline provider and clipToOutline; the outline alone does
            // not trim the corners.
            imageBorderLayout.clipToOutline = true
            imageBorderLayout.background = borderDrawable
        }

        // A fixed gray label sits above the question, with 40 scaled px of bottom padding as the
        // gap.
        val outerAlignTextView = TextView(context)
        outerAlignTextView.text = "Choose Rating"
        outerAlignTextView.setTextColor(Color.GRAY)
        outerAlignTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(20, context, false).toFloat()
        )
        outerAlignTextView.gravity = Gravity.CENTER

        val padLeft = ScaleUtils.scaleWidth(0, context, false)
        val padTop = ScaleUtils.scaleHeight(0, context, false)
        val padRight = ScaleUtils.scaleWidth(0, context, false)
        val padBottom = ScaleUtils.scaleHeight(40, context, false)
        outerAlignTextView.setPadding(padLeft, padTop, padRight, padBottom)

        addView(outerAlignTextView)

        val questionTextView = TextView(context)
        questionTextView.text = question.question.text
        // A missing font size falls back to 12 before height scaling. The size is set in
        // COMPLEX_UNIT_PX, so the system adds no sp scaling on top.
        val questionFontSize = if (question.question.fontSize != null) question.question.fontSize!! else 12
        questionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(questionFontSize, questionTextView.context, false).toFloat())
        // A missing or invalid fontColor falls back to the default color.
        questionTextView.setTextColor(ColorUtils.parseColorOrDefault(question.question.fontColor))
        questionTextView.setTypeface(null, Typeface.BOLD)

        // Any value other than "right" or "center", including null, gives left alignment.
        val alignment = when (question.question.alignment) {
            "right" -> Gravity.RIGHT
            "center" -> Gravity.CENTER
            else -> Gravity.LEFT
        }
        questionTextView.gravity = alignment

        val qPadLeft = ScaleUtils.scaleWidth(question.question.padding?.left ?: 0, questionTextView.context, false)
        val qPadTop = ScaleUtils.scaleHeight(question.question.padding?.top ?: 0, questionTextView.context, false)
        val qPadRight = ScaleUtils.scaleWidth(question.question.padding?.right ?: 0, questionTextView.context, false)
        val qPadBottom = ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0, questionTextView.context, false)
        questionTextView.setPadding(qPadLeft, qPadTop, qPadRight, qPadBottom)

        // A custom typeface is tried only when ff and fv are both present; they are joined with
        // "_" as the key for loadTypeface. It is loaded only when requireInstance() returns
        // non-null, and a null result keeps the bold default face.
        if (question.question.ff != null && question.question.fv != null) {
            Logger.a("FontText", "Calling Save8")
            val type = question.question.ff + "_" + question.question.fv
            var tfQ: Typeface? = null
            if (NudgeCentralRepository.requireInstance() != null) {
                tfQ = NudgeCentralRepository.loadTypeface(type, context)
            }
            if (tfQ != null) {
                Logger.a("FontText", "Calling Save7")
                questionTextView.typeface = tfQ
                invalidate()
            }
        }

        val questionLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val qMarginLeft = ScaleUtils.scaleWidth(question.question.margin?.left ?: 0, context, false)
        val qMarginTop = ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, context, false)
        val qMarginRight = ScaleUtils.scaleWidth(question.question.margin?.right ?: 0, context, false)
        val qMarginBottom = ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, context, false)
        questionLp.setMargins(qMarginLeft, qMarginTop, qMarginRight, qMarginBottom)

        questionTextView.layoutParams = questionLp
        addView(questionTextView)

        val descriptionTextView = TextView(context)
        descriptionTextView.text = question.description.text
        val descFontSize = if (question.description.fontSize != null) question.description.fontSize!! else 12
        descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(descFontSize, descriptionTextView.context, false).toFloat())
        descriptionTextView.setTextColor(ColorUtils.parseColorOrDefault(question.description.fontColor))

        val descAlignment = when (question.description.alignment) {
            "right" -> Gravity.RIGHT
            "center" -> Gravity.CENTER
            else -> Gravity.LEFT
        }
        descriptionTextView.gravity = descAlignment

        val dPadLeft = ScaleUtils.scaleWidth(question.description.padding?.left ?: 0, descriptionTextView.context, false)
        val dPadTop = ScaleUtils.scaleHeight(question.description.padding?.top ?: 0, descriptionTextView.context, false)
        val dPadRight = ScaleUtils.scaleWidth(question.description.padding?.right ?: 0, descriptionTextView.context, false)
        val dPadBottom = ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0, descriptionTextView.context, false)
        descriptionTextView.setPadding(dPadLeft, dPadTop, dPadRight, dPadBottom)

        // The description uses the same typeface lookup as the question, but it is never set to
        // bold.
        if (question.description.ff != null && question.description.fv != null) {
            Logger.a("FontText", "Calling Save8")
            val type = question.description.ff + "_" + question.description.fv
            var tfD: Typeface? = null
            if (NudgeCentralRepository.requireInstance() != null) {
                tfD = NudgeCentralRepository.loadTypeface(type, context)
            }
            if (tfD != null) {
                Logger.a("FontText", "Calling Save7")
                descriptionTextView.typeface = tfD
                invalidate()
            }
        }

        val descLp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val dMarginLeft = ScaleUtils.scaleWidth(question.description.margin?.left ?: 0, context, false)
        val dMarginTop = ScaleUtils.scaleHeight(question.description.margin?.top ?: 0, context, false)
        val dMarginRight = ScaleUtils.scaleWidth(question.description.margin?.right ?: 0, context, false)
        val dMarginBottom = ScaleUtils.scaleHeight(question.description.margin?.bottom ?: 0, context, false)
        descLp.setMargins(dMarginLeft, dMarginTop, dMarginRight, dMarginBottom)

        descriptionTextView.layoutParams = descLp
        addView(descriptionTextView)

        // The image container is added after the texts, so the picture appears below the
        // description and above the rating row.
        addView(outerLayout)

        // A missing asset passes an empty path to the resolver.
        val assetPath = image?.asset ?: ""
        val url = AssetUrlResolver.resolveAssetUrl(assetPath)
        Logger.a("ImageUrl", url)

        // The loader gets the outer scaled width and height, not the inner image size, along with
        // this widget and the image model. Each render call starts a new coroutine scope.
        CoroutineScope(Dispatchers.IO).launch {
            SurveyImageTargetLoader(url, imageView, this@MoodboardWidget, imageWidth, imageHeight, image).load()
        }

        val ratingLayout = LinearLayout(context)
        ratingLayout.orientation = HORIZONTAL
        ratingLayout.gravity = Gravity.CENTER

        // One item is built per ratingLabels entry, and the click lambda captures its index i.
        for (i in ratingLabels.indices) {
            val emojiTextParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            // The right margin and the 80x80 emoji size are raw pixels, unlike the scaled sizes
            // used elsewhere in render.
            emojiTextParams.rightMargin = 20

            val ratingItemLayout = LinearLayout(context)
            ratingItemLayout.layoutParams = emojiTextParams
            ratingItemLayout.orientation = VERTICAL
            ratingItemLayout.gravity = Gravity.CENTER

            val emojiImageView = ImageView(context)
            emojiImageView.layoutParams = ViewGroup.LayoutParams(80, 80)
            emojiImageView.setImageResource(unselectedEmojiIds[i])

            ratingItemLayout.addView(emojiImageView)
            // The listener sits on the item layout rather than the ImageView, so a tap anywhere in
            // the item counts.
            ratingItemLayout.setOnClickListener { v ->
                onRatingClicked(this@MoodboardWidget, i, ratingLayout, v)
            }
            ratingLayout.addView(ratingItemLayout)
        }

        addView(ratingLayout)
    }

    /**
     * Marks every emoji up to and including the tapped position as selected, then notifies the
     * listener asynchronously. The widget is passed explicitly, and all state is read through it.
     */
    private fun onRatingClicked(
        widget: MoodboardWidget,
        position: Int,
        ratingLayout: LinearLayout,
        v: View
    ) {
        widget.selectedRating = position.toDouble()
        val count = ratingLayout.childCount
        for (j in 0 until count) {
            // The casts depend on the structure render builds: each child of ratingLayout is a
            // LinearLayout whose first child is the emoji ImageView. Adding any other view to the
            // row would throw ClassCastException here.
            val child = ratingLayout.getChildAt(j) as LinearLayout
            val imgView = child.getChildAt(0) as ImageView
            // The row fills cumulatively: tapping index 2 shows items 0, 1 and 2 as selected and
            // items 3 and 4 as unselected.
            if (j <= widget.selectedRating) {
                imgView.setImageResource(widget.selectedEmojiIds[j])
            } else {
                imgView.setImageResource(widget.unselectedEmojiIds[j])
            }
        }

        // The listener is called on an IO dispatcher thread after 50 ms, not on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(50)
                // The rating is sent 1-based as a string in a single-element array, so tapping the
                // third emoji sends ["3"].
                widget.onSelectionChangedListener.onAnswerSelected(
                    JSONArray().put((position + 1).toString())
                )
            } catch (e: JSONException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }
}
