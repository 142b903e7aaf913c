/*
 * Builds the vertical layout for a rating-type survey question. The children are a fixed "Choose
 * Rating" title, the question text, the description, an optional framed image and a rating input.
 * Everything is built once, from the constructor, by buildLayout. The SurveyQuestion supplies the
 * sizes (scaled through ScaleUtils), colours, fonts and alignment. The image is fetched by
 * ImageLoadTask on the IO dispatcher after the view tree exists. When uiType is 1, a platform
 * RatingBar reports user picks to the SelectionListener as a one-element JSONArray after a short
 * delay; otherwise a RatingView is wired to RatingChangeHandler.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.LayerDrawable
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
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
 * A LinearLayout that lays out one rating question; the constructor needs a themed context, the
 * question config and the listener that receives the chosen rating.
 */
class RatingView2(
    context: ContextThemeWrapper,
    rating: SurveyQuestion,
    onSelectionChangedListener: SelectionListener
) : LinearLayout(context) {
    /**
     * Read throughout buildLayout for every size, colour, font and alignment; nothing here changes
     * it after construction.
     */
    private var question: SurveyQuestion = rating
    /**
     * Kept public because both answer paths use it: RatingChangeHandler gets this view, and the
     * RatingBar callback calls onAnswerSelected on it directly.
     */
    val selectionListener: SelectionListener = onSelectionChangedListener

    /**
     * Builds the view tree during construction, so all children exist once the constructor
     * returns; buildLayout only adds children, so a second call would stack a second set under the
     * first.
     */
    init {
        buildLayout(context)
    }

    fun buildLayout(context: ContextThemeWrapper) {
        // The root wraps its width and fills the parent's height, with a 30 px bottom margin that,
        // unlike most sizes here, is not passed through ScaleUtils.
        val rootLayoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
        rootLayoutParams.setMargins(0, 0, 0, 30)
        rootLayoutParams.gravity = Gravity.CENTER
        this.layoutParams = rootLayoutParams
        this.orientation = LinearLayout.VERTICAL
        this.gravity = Gravity.CENTER
        var imageWidth: Int
        var imageHeight: Int
        val surveyImageView = RoundedImageView(context)
        Log.d("Image Roundness", question.image?.roundness.toString())
        // With no image config or roundness, the corner radius falls back to 60 before width
        // scaling.
        surveyImageView.setCornerRadius(ScaleUtils.scaleWidth(question.image?.roundness ?: 60, context, false))
        imageWidth = ScaleUtils.scaleWidth(question.image?.width ?: 0, context, false)
        imageHeight = ScaleUtils.scaleHeight(question.image?.height ?: 0, context, false)

        // Without an asset the height drops to 0, so the image slot collapses vertically while its
        // width stays as configured.
        if (question.image?.asset == null)
            imageHeight = 0
        var image = question.image
        // Account for padding and border
        var contentWidth = imageWidth
        var contentHeight = imageHeight
        // The inner image is the full size minus padding and border; e.g. width 300, padding 10
        // and 10 and border top 2 (scale factor 1) give a content width of 300 - 10 - 10 - 2 =
        // 278.
        contentWidth -= ScaleUtils.scaleWidth(image?.padding?.left ?: 0, context, false)
        contentWidth -= ScaleUtils.scaleWidth(image?.padding?.right ?: 0, context, false)
        // A missing image or border counts as a border of 0.
        contentWidth -= question.image?.border?.top ?: 0
        contentHeight -= ScaleUtils.scaleHeight(image?.padding?.top ?: 0, context, false)
        contentHeight -= ScaleUtils.scaleHeight(image?.padding?.bottom ?: 0, context, false)
        contentHeight -= question.image?.border?.top ?: 0

        // The ImageView takes the content size, while its parent (below) takes the full size, so
        // the parent's padding fills the difference.
        val imageLayoutParams = LayoutParams(contentWidth, contentHeight)
        surveyImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
        Log.d("Image Dimension", "$imageWidth, $imageHeight")
        var imageParentGravity = Gravity.NO_GRAVITY
        val imageGravity = question.image?.horiAlignment
        // Horizontal alignment; a null or unknown value leaves NO_GRAVITY, so only the vertical
        // bits may be set.
        when (imageGravity) {
            "center" -> imageParentGravity = imageParentGravity or Gravity.CENTER_HORIZONTAL
            "left" -> imageParentGravity = imageParentGravity or Gravity.START
            "right" -> imageParentGravity = imageParentGravity or Gravity.END
        }
        val imagevertGravity = question.image?.verAlignment
        // The vertical bits are OR-ed onto the horizontal ones, e.g. "center" plus "bottom" gives
        // CENTER_HORIZONTAL | BOTTOM.
        when (imagevertGravity) {
            "bottom" -> imageParentGravity = imageParentGravity or Gravity.BOTTOM
            "center" -> imageParentGravity = imageParentGravity or Gravity.CENTER_VERTICAL
            "top" -> imageParentGravity = imageParentGravity or Gravity.TOP
        }
        // The same combined gravity is reused for the image, its parent view, the parent's layout
        // params and the stroke layout, so all levels align the image the same way.
        imageLayoutParams.gravity = imageParentGravity
        surveyImageView.layoutParams = imageLayoutParams
        val imageParentView = LinearLayout(context)

        // The parent holds the full scaled size; the padding set next is scaled with the same
        // values that were subtracted from the content size above.
        val imageParentLayoutParams = LayoutParams(imageWidth, imageHeight)
        imageParentView.gravity = imageParentGravity
        image = question.image
        imageParentLayoutParams.gravity = imageParentGravity
        imageParentView.setPadding(
            ScaleUtils.scaleWidth(image?.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(image?.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(image?.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(image?.padding?.bottom ?: 0, context, false)
        )

        image = question.image
        // Margins sit outside the full image size and are scaled per axis like the padding.
        imageParentLayoutParams.setMargins(
            ScaleUtils.scaleWidth(image?.margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(image?.margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(image?.margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(image?.margin?.bottom ?: 0, context, false)
        )
        imageParentView.layoutParams = imageParentLayoutParams
        imageParentView.addView(surveyImageView)
        // The stroke layout is a wrapper whose gravity places the framed image; it is added to
        // this view after the description.
        val imageStrokeLayout = LinearLayout(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        imageStrokeLayout.gravity = imageParentGravity
        layoutParams.gravity = imageParentGravity
        imageStrokeLayout.addView(imageParentView)
        // The frame is drawn only when hasBorder is exactly true; the top border value is used for
        // all four sides, unscaled, with white and opacity 0 as the fallbacks.
        if (question.image?.hasBorder == true) {
            val borderWidth = question.image?.border?.top ?: 0
            val borderColor = question.image?.borderColor ?: "#FFFFFF"
            val borderRadius = question.image?.roundness ?: 0
            val borderOpacity = question.image?.borderOpacity ?: 0

            val borderDrawable = BorderDrawable(
                borderWidth.toFloat(), borderWidth.toFloat(), borderWidth.toFloat(), borderWidth.toFloat(),
                ColorUtils.parseColorOrDefault(borderColor),
                borderRadius.toFloat(),
                borderOpacity,
                0,
                0
            )

            // The outline and clip are set on the image parent view, so only the image is clipped
            // to the rounded rectangle.
            imageParentView.outlineProvider = RoundedOutlineProvider(borderRadius.toFloat())
            imageParentView.clipToOutline = true
            imageParentView.background = borderDrawable

        }

        // A fixed title in gray, sized at 20 scaled height units, with 40 scaled units of bottom
        // padding to separate it from the question.
        val ratingTitleView = TextView(context)
        ratingTitleView.text = "Choose Rating"
        ratingTitleView.setTextColor(Color.GRAY)
        // The scaled height is already in pixels.
        ratingTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(20, context, false).toFloat())
        ratingTitleView.gravity = Gravity.CENTER
        ratingTitleView.setPadding(
            ScaleUtils.scaleWidth(0, context, false),
            ScaleUtils.scaleHeight(0, context, false),
            ScaleUtils.scaleWidth(0, context, false),
            ScaleUtils.scaleHeight(40, context, false)
        )
        this.addView(ratingTitleView)
        val questionTextView = TextView(context)
        questionTextView.text = question.question.text
        questionTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.question.fontSize ?: 12, context, false).toFloat()
        )
        // A custom font is tried only when both ff and fv are present; the name is joined as ff +
        // "_" + fv, and if loadTypeface returns null the default typeface stays.
        if (question.question.ff != null && question.question.fv != null) {
            Logger.debug("FontText","Calling Save8")
            var typeface = question.question.ff + "_" + question.question.fv
            var repo = NudgeCentralRepository.requireInstance()
            repo?.let {
                var customfont = NudgeCentralRepository.loadTypeface(typeface, context)
                customfont?.let {
                    Logger.debug("FontText","Calling Save7")
                    questionTextView.typeface = it
                    invalidate()
                }
            }
        }
        // Bold is applied on top of whichever typeface was chosen, so a loaded custom font is also
        // rendered bold.
        questionTextView.setTypeface(questionTextView.typeface, Typeface.BOLD)
        // A missing or invalid fontColor falls back to the default color.
        questionTextView.setTextColor(ColorUtils.parseColorOrDefault(question.question.fontColor))
        var gravity = 0
        val textAlign = question.question.alignment
        // Any alignment other than "center" or "right", including null, falls to LEFT.
        when (textAlign) {
            "center" -> gravity = gravity or Gravity.CENTER
            "right" -> gravity = gravity or Gravity.RIGHT
            "left" -> gravity = gravity or Gravity.LEFT
            else -> gravity = gravity or Gravity.LEFT
        }
        questionTextView.gravity = gravity
        val question1Padding = question.question.padding
        questionTextView.setPadding(
            ScaleUtils.scaleWidth(question1Padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question1Padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question1Padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question1Padding?.bottom ?: 0, context, false)
        )
        val layoutParams1 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val question1Margin = question.question.margin
        // Question margins are scaled per axis, with 0 for each missing side.
        layoutParams1.setMargins(
            ScaleUtils.scaleWidth(question1Margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question1Margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question1Margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question1Margin?.bottom ?: 0, context, false)
        )
        questionTextView.layoutParams = layoutParams1
        this.addView(questionTextView)
        // The description follows the same steps as the question text, except it is not made bold
        // and its colour is set before its size.
        val descriptionTextView = TextView(context)
        descriptionTextView.text = question.description.text
        descriptionTextView.setTextColor(ColorUtils.parseColorOrDefault(question.description.fontColor))
        descriptionTextView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.description.fontSize ?: 12, context, false).toFloat()
        )
        if (question.description.ff != null && question.description.fv != null) {
            Logger.debug("FontText","Calling Save8")
            var typeface = question.description.ff + "_" + question.description.fv
            var repo = NudgeCentralRepository.requireInstance()
            repo?.let {
                var customfont = NudgeCentralRepository.loadTypeface(typeface, context)
                customfont?.let {
                    Logger.debug("FontText","Calling Save7")
                    descriptionTextView.typeface = it
                    invalidate()
                }
            }
        }
        // Gravity is reset so the question's alignment bits do not carry over to the description.
        gravity = 0
        val question2Align = question.description.alignment
        when (question2Align) {
            "center" -> gravity = gravity or Gravity.CENTER
            "right" -> gravity = gravity or Gravity.RIGHT
            "left" -> gravity = gravity or Gravity.LEFT
            else -> gravity = gravity or Gravity.LEFT
        }
        descriptionTextView.gravity = gravity

        val question2Padding = question.description.padding
        descriptionTextView.setPadding(
            ScaleUtils.scaleWidth(question2Padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question2Padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question2Padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question2Padding?.bottom ?: 0, context, false)
        )
        val layoutParams2 = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val question2Margin = question.description.margin
        layoutParams2.setMargins(
            ScaleUtils.scaleWidth(question2Margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question2Margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question2Margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question2Margin?.bottom ?: 0, context, false)
        )
        descriptionTextView.layoutParams = layoutParams2
        this.addView(descriptionTextView)
        // The children end up in this order: title, question, description, image, rating input.
        this.addView(imageStrokeLayout)
        // A missing asset is resolved from an empty string; the load still runs with the zero
        // height set earlier.
        val imageUrl = AssetUrlResolver.resolveAssetUrl(question.image?.asset ?: "")
        Logger.debug("ImageUrl", imageUrl)
        // ImageLoadTask is built and run on the IO dispatcher, off the main thread. It receives the
        // full image size and the image config.
        CoroutineScope(Dispatchers.IO).launch {
            ImageLoadTask(
                imageUrl,
                surveyImageView, this@RatingView2, imageWidth, imageHeight, image
            ).run()
        }
        // These params are applied only to the RatingBar in the uiType 1 branch: centred, with a
        // 50 px bottom margin.
        val layoutParams3 = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams3.setMargins(0, 0, 0, 50)
        layoutParams3.gravity = Gravity.CENTER
        // Any uiType other than 1, including null, uses the custom RatingView; a null maxValue
        // gives 0 stars in either branch.
        if (question.uiType != 1) {
            val ratingView = RatingView(context)
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL
            ratingView.layoutParams = layoutParams
            ratingView.setMaxRating(question.maxValue ?: 0)
            ratingView.setPrimaryColor(ColorUtils.parseColorOrDefault(question.primaryColor))
            // The rating starts at 0, so nothing is selected until the user taps.
            ratingView.setRating(0)
            ratingView.setOnRatingChangeListener(RatingChangeHandler(this))
            this.addView(ratingView)
        } else {
            val ratingBar = RatingBar(context)
            val message = "max star value is " + question.maxValue
            println(message)
            ratingBar.numStars = question.maxValue ?: 0
            val stars = ratingBar.progressDrawable
            // The cast requires the RatingBar's progress drawable to be a LayerDrawable. Layer 2
            // (filled stars) gets primaryColor and layer 0 (the background) gets secondaryColor.
            val layerDrawable = stars as LayerDrawable
            layerDrawable.getDrawable(2).setColorFilter(
                ColorUtils.parseColorOrDefault(question.primaryColor),
                PorterDuff.Mode.SRC_ATOP
            )
            layerDrawable.getDrawable(0).setColorFilter(
                ColorUtils.parseColorOrDefault(question.secondaryColor),
                PorterDuff.Mode.SRC_ATOP
            )
            // A step of 1 keeps ratings whole, so toInt() below loses nothing.
            ratingBar.stepSize = 1.0f
            ratingBar.setOnRatingBarChangeListener { _, rating, fromUser ->
                if (fromUser) {
                    try {
                        CoroutineScope(Dispatchers.IO).launch {
                            // The answer goes out 250 ms after the tap, on an IO thread rather
                            // than the main thread; e.g. tapping the fourth star sends ["4"].
                            delay(250)
                            this@RatingView2.selectionListener
                                .onAnswerSelected(JSONArray().put(rating.toInt().toString() + ""))
                        }
                    } catch (e: JSONException) {
                        throw RuntimeException(e)
                    } catch (e: IOException) {
                        throw RuntimeException(e)
                    }
                }
            }
            ratingBar.layoutParams = layoutParams3
            this.addView(ratingBar)
        }
    }
}
