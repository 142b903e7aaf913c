/*
 * Builds a survey question widget that asks for a two-way rating: a fixed title, the question and
 * description text, an optional framed image, and a row of two round emoji buttons, stacked
 * vertically. The init block builds the whole layout once from the SurveyQuestion. Most sizes,
 * paddings and margins go through ScaleUtils, while the buttons use raw pixel values. It also
 * starts an image load in the background through SurveyImageViewLoader. A tap on either button
 * goes through setSelection, which owns the only mutable state, the current choice. It repaints
 * both buttons and, for a positive choice, reports "1" or "0" to the SelectionListener inside a
 * JSONArray.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ColorUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException

/**
 * The question is a plain constructor parameter and is not kept as a field, so it is read only
 * while init runs; showing a different question means building a new view.
 */
class ThumbsRatingView @JvmOverloads constructor(
    context: ContextThemeWrapper,
    question: SurveyQuestion,
    private val onSelectionChangedListener: SelectionListener,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    /**
     * Holds "like", "dislike" or null. setSelection compares it with string equality, so these
     * literals must stay in step with the ones passed by the click listeners at the end of init.
     */
    private var selection: String? = null

    /**
     * These are property initializers, so they run before the init block. That order is needed
     * because init adds both buttons to the button row and attaches their click listeners.
     */
    private val likeButton = createEmojiButton("\uD83D\uDC4D")
    private val dislikeButton = createEmojiButton("\uD83D\uDC4E")

    init {
        // Wrap the width, fill the height
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER

        this.layoutParams = layoutParams
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // Create rounded ImageView

        val imageView = RoundedImageView(context)
        Log.d("Image Roundness", question.image?.roundness.toString())
        // When the question has no image or no roundness, 60 is scaled and used as the corner
        // radius of the inner image view.
        val cornerRadius =
            ScaleUtils.scaleWidth(
                question.image?.roundness ?: 60,
                context,
                false,
            )
                .toFloat()
        imageView.setCornerRadius(cornerRadius)

        // Scaling image

        val imgWidth =
            ScaleUtils.scaleWidth(
                question.image?.width ?: 0,
                context,
                false,
            )

        var imgHeight =
            ScaleUtils.scaleHeight(
                question.image?.height ?: 0,
                context,
                false,
            )

        // With no asset, the height is forced to 0 so the image container collapses vertically.
        // The width still comes from the model, and the zero height also reaches loadImage.
        if (question.image?.asset == null) {
            imgHeight = 0
        }

        // Image padding
        val paddingInDp = question.image?.padding
        // The inner image is the container size minus its padding and border. For example, with an
        // imgWidth of 300, scaled left and right padding of 10 each and a border top of 4,
        // innerWidth is 300 - 10 - 10 - 4 = 276. Only the top border value is used, for both width
        // and height.
        var innerWidth = imgWidth
        innerWidth -= ScaleUtils.scaleWidth(paddingInDp?.left ?: 0, context, false)
        innerWidth -= ScaleUtils.scaleWidth(paddingInDp?.right ?: 0, context, false)
        // A missing image or border counts as a border of 0.
        innerWidth -= question.image?.border?.top ?: 0

        var innerHeight = imgHeight
        innerHeight -= ScaleUtils.scaleHeight(paddingInDp?.top ?: 0, context, false)
        innerHeight -= ScaleUtils.scaleHeight(paddingInDp?.bottom ?: 0, context, false)
        innerHeight -= question.image?.border?.top ?: 0

        val params = LayoutParams(innerWidth, innerHeight)

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP)

        Log.d("Image Dimension", "$imgWidth, $imgHeight")
        // Set gravity based on alignment properties
        val horiAlignmentGravity =
            when (question.image?.horiAlignment) {
                "left" -> Gravity.START
                "center" -> Gravity.CENTER_HORIZONTAL
                "right" -> Gravity.END
                else -> Gravity.NO_GRAVITY
            }

        // An unknown or missing alignment gives NO_GRAVITY, which is 0. OR-ing the two values
        // means "left" with "top" gives START | TOP. If both are missing, the combined gravity is
        // 0 and each container keeps its default placement.
        val verAlignmentGravity =
            when (question.image?.verAlignment) {
                "top" -> Gravity.TOP
                "center" -> Gravity.CENTER_VERTICAL
                "bottom" -> Gravity.BOTTOM
                else -> Gravity.NO_GRAVITY
            }

        // Combine horizontal and vertical gravity
        val combinedGravity = horiAlignmentGravity or verAlignmentGravity
        params.gravity = combinedGravity
        imageView.setLayoutParams(params)

        // Container for image with gravity
        val imageContainer = LinearLayout(context)
        // The container takes the full imgWidth by imgHeight. Its padding, set below, leaves
        // exactly the space that innerWidth and innerHeight were reduced by, so the image view
        // fills what remains.
        val containerParams = LayoutParams(imgWidth, imgHeight)
        imageContainer.gravity = combinedGravity
        containerParams.gravity = combinedGravity

        // Container padding
        imageContainer.setPadding(
            ScaleUtils.scaleWidth((paddingInDp?.left ?: 0), context, false),
            ScaleUtils.scaleHeight((paddingInDp?.top ?: 0), context, false),
            ScaleUtils.scaleWidth((paddingInDp?.right ?: 0), context, false),
            ScaleUtils.scaleHeight((paddingInDp?.bottom ?: 0), context, false),
        )

        // Container margins
        val marginInDp = question.image?.margin
        containerParams.setMargins(
            ScaleUtils.scaleWidth((marginInDp?.left ?: 0), context, false),
            ScaleUtils.scaleHeight((marginInDp?.top ?: 0), context, false),
            ScaleUtils.scaleWidth((marginInDp?.right ?: 0), context, false),
            ScaleUtils.scaleHeight((marginInDp?.bottom ?: 0), context, false),
        )

        imageContainer.layoutParams = containerParams
        imageContainer.addView(imageView)

        // Full-width row holding the image container
        val mainContainer = LinearLayout(context)
        val mainContainerParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
        // This row fills the parent width, so the horizontal part of combinedGravity decides where
        // the fixed-width image container sits across the screen.
        mainContainer.gravity = combinedGravity
        mainContainerParams.gravity = combinedGravity
        mainContainer.layoutParams = mainContainerParams
        mainContainer.addView(imageContainer)

        // Setting Border
        if (question.image?.hasBorder == true) {
            // The unscaled top border value is used for all four sides of the BorderDrawable.
            // Unlike the image view's radius, cornerRadius here is also the raw roundness.
            val borderWidth = question.image?.border?.top?.toFloat() ?: 0f
            val borderColor =
                ColorUtils.parseColorOrDefault(question.image?.borderColor ?: "#FFFFFF")
            val cornerRadius = question.image?.roundness?.toFloat() ?: 0f
            // A missing opacity becomes 0. It is passed straight to BorderDrawable along with the
            // two trailing zero arguments.
            val borderOpacity = question.image?.borderOpacity ?: 0
            val border =
                BorderDrawable(
                    borderWidth,
                    borderWidth,
                    borderWidth,
                    borderWidth,
                    borderColor,
                    cornerRadius,
                    borderOpacity,
                    0,
                    0,
                )
            // The outline and the clipping are set on imageContainer only.
            imageContainer.outlineProvider =
                RoundedOutlineProvider(
                    question.image?.roundness?.toFloat() ?: 0f,
                )
            // clipToOutline uses the RoundedOutlineProvider set just above, so the container's
            // background and its child image are clipped to the same rounded shape. Without a
            // border, no outline or clipping is applied to the container.
            imageContainer.clipToOutline = true
            imageContainer.background = border
        }

        // Generate Title text
        val titleView =
            TextView(context).apply {
                // The title text is fixed and does not come from the question.
                text = "Choose Rating"
                setTextColor(Color.GRAY)
                // The scaled value is given in PX units, as in the question and description views.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    ScaleUtils.scaleHeight(20, context, false).toFloat(),
                )
                setGravity(Gravity.CENTER)
                // Title Padding
                setPadding(
                    ScaleUtils.scaleWidth(0, context, false),
                    ScaleUtils.scaleHeight(0, context, false),
                    ScaleUtils.scaleWidth(0, context, false),
                    ScaleUtils.scaleHeight(40, context, false),
                )
            }

        // Add title first
        addView(titleView)

        // Add question and description
        addView(createQuestionView(question))
        // Children appear top to bottom in the order they are added: title, question, description,
        // image row and then buttons.
        addView(createDescriptionView(question))

        // Add image view
        addView(mainContainer)

        // A missing asset becomes an empty string here. The width and height passed on are the
        // outer container size, not innerWidth or innerHeight.
        loadImage(
            question.image?.asset ?: "",
            imageView,
            question.image,
            imgWidth,
            imgHeight,
        )

        // Button layout
        val buttonLayout =
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER
                // This padding is in raw pixels and is not scaled, unlike the spacing of the text
                // and image rows.
                setPadding(24, 24, 24, 24)
                addView(likeButton)
                addView(dislikeButton)
            }
        addView(buttonLayout)

        // Each listener passes a fixed string. Tapping the button that is already selected makes
        // setSelection clear the choice instead of setting it again.
        likeButton.setOnClickListener { setSelection("like") }
        dislikeButton.setOnClickListener { setSelection("dislike") }
    }

    /**
     * Builds one round, unscaled button. textSize is in SP, while the 180 by 180 size and the
     * margins are raw pixels. The property initializers call it before init, so it may only rely
     * on the view's context.
     */
    fun createEmojiButton(emoji: String): AppCompatTextView {
        return AppCompatTextView(context).apply {
            text = emoji
            textSize = 36f // SP by default
            gravity = Gravity.CENTER
            setTypeface(Typeface.DEFAULT_BOLD)
            setTextColor(Color.DKGRAY)
            val drawable =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.parseColor("#F2F2F2")) // Unselected color
                }
            background = drawable
            // These are LinearLayout.LayoutParams, which match the horizontal row the buttons are
            // added to.
            layoutParams = LayoutParams(180, 180).apply { setMargins(32, 16, 32, 16) }
        }
    }

    /**
     * The choice toggles. If selection is "like", tapping like sets it to null, paints both
     * buttons unselected and notifies no one. Tapping dislike instead sets "dislike", paints that
     * button with the selected fill and sends ["0"].
     */
    fun setSelection(choice: String?) {
        // Handle toggling (tapping same option again to deselect)
        if (selection == choice) {
            selection = null
        } else {
            selection = choice
        }

        // Update like button
        likeButton.background =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(
                    if (selection == "like") Color.parseColor("#1976D2") else Color.parseColor(
                        "#F2F2F2",
                    ),
                )
            }
        likeButton.setTextColor(if (selection == "like") Color.WHITE else Color.DKGRAY)

        // Update dislike button
        dislikeButton.background =
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(
                    if (selection == "dislike") Color.parseColor("#1976D2")
                    else Color.parseColor("#F2F2F2"),
                )
            }
        dislikeButton.setTextColor(if (selection == "dislike") Color.WHITE else Color.DKGRAY)

        // Notify the listener
        if (selection == "like") {
            try {
                onSelectionChangedListener.onAnswerSelected(JSONArray().put("1"))
                this.onLikeSent()
            } catch (e: JSONException) {
                // Checked JSON and IO exceptions from the listener are wrapped in unchecked ones,
                // so they propagate out of the click handler rather than being swallowed.
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        } else if (selection == "dislike") {
            try {
                onSelectionChangedListener.onAnswerSelected(JSONArray().put("0"))
                onDislikeSent()
            } catch (e: JSONException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Called only after onAnswerSelected returns without throwing.
     */
    private fun onLikeSent() {
        // Nothing to do once the answer is sent
    }

    private fun onDislikeSent() {
        // Nothing to do once the answer is sent
    }

    /**
     * Builds the description text view from question.description. Sizes and spacing are scaled the
     * same way as in createQuestionView, and the view carries its own LinearLayout params so that
     * addView keeps its margins.
     */
    fun createDescriptionView(question: SurveyQuestion): TextView {
        val descriptionView = TextView(context)

        // Set text and style
        descriptionView.text = question.description.text
        // A missing font size falls back to 12 before scaling. The scaled value is already in
        // pixels, so COMPLEX_UNIT_PX stops Android from scaling it again.
        descriptionView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(
                question.description.fontSize ?: 12,
                descriptionView.context,
                false,
            ).toFloat(),
        )
        // A missing or unrecognised colour string falls back to the default color.
        descriptionView.setTextColor(ColorUtils.parseColorOrDefault(question.description.fontColor))

        // Set gravity for text alignment
        val gravity =
            when (question.description.alignment) {
                "center" -> Gravity.CENTER
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }
        // Any alignment other than "center" or "right", including null, gives LEFT.
        descriptionView.gravity = gravity

        // Set description scaled padding
        descriptionView.setPadding(
            ScaleUtils.scaleWidth(question.description.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.description.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0, context, false),
        )

        // Add fonts
        if (question.description.ff != null && question.description.fv != null) {
            Logger.log("FontText", "Calling Save8")
            // Both parts must be present, and they are joined with an underscore to form the key.
            // For example, ff "Title" with fv "Bold" gives "Title_Bold".
            val font = question.description.ff + "_" + question.description.fv

            var typeface: Typeface? = null
            // A typeface is looked up only when requireInstance() returns non-null. Otherwise, and
            // when loadTypeface returns null, the view keeps its default typeface.
            if (NudgeCentralRepository.requireInstance() != null) {
                typeface =
                    NudgeCentralRepository.loadTypeface(
                        font,
                        context,
                    )
            }
            if (typeface != null) {
                Logger.log("FontText", "Calling Save7")
                descriptionView.setTypeface(typeface)
                // invalidate is called on this whole layout, not only on the text view.
                invalidate()
            }
        }

        // Set layout params with margins
        val layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
        layoutParams.setMargins(
            ScaleUtils.scaleWidth(question.description.margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.description.margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.margin?.bottom ?: 0, context, false),
        )
        descriptionView.layoutParams = layoutParams
        return descriptionView
    }

    /**
     * The URL is resolved first on the calling thread. Loading then runs in a newly created
     * CoroutineScope on Dispatchers.IO, so this method returns at once and the image appears
     * later. The loader receives this view, the requested size and the image model.
     */
    fun loadImage(
        imageUrl: String,
        imageView: RoundedImageView,
        imageModel: Image?,
        width: Int,
        height: Int,
    ) {
        val resolvedUrl = AssetUrlResolver.resolveAssetUrl(imageUrl)
        Logger.log("ImageUrl", resolvedUrl)

        CoroutineScope(Dispatchers.IO).launch {
            SurveyImageViewLoader(
                resolvedUrl,
                imageView,
                this@ThumbsRatingView,
                width,
                height,
                imageModel,
            ).load()
        }
    }

    /**
     * Mirrors createDescriptionView for question.question, except that the text is always set bold
     * first.
     */
    fun createQuestionView(question: SurveyQuestion): TextView {
        val questionView = TextView(context)

        // Set text and style
        questionView.text = question.question.text
        questionView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(
                question.question.fontSize ?: 12,
                questionView.context,
                false,
            ).toFloat(),
        )
        // As with the description, a missing or unrecognised colour string falls back to
        // ColorUtils' default.
        questionView.setTextColor(ColorUtils.parseColorOrDefault(question.question.fontColor))

        // Set font weight (always bold)
        questionView.setTypeface(null, Typeface.BOLD)

        // Set gravity for text alignment
        val gravity =
            when (question.question.alignment) {
                "center" -> Gravity.CENTER
                "left" -> Gravity.LEFT
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }
        questionView.gravity = gravity

        // Set question scaled padding
        questionView.setPadding(
            ScaleUtils.scaleWidth(question.question.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.question.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0, context, false),
        )

        // Add fonts
        if (question.question.ff != null && question.question.fv != null) {
            Logger.log("FontText", "Calling Save8")
            val font = question.question.ff + "_" + question.question.fv

            var typeface: Typeface? = null
            if (NudgeCentralRepository.requireInstance() != null) {
                typeface =
                    NudgeCentralRepository.loadTypeface(
                        font,
                        context,
                    )
            }
            // A loaded custom typeface is applied with the single-argument setter, which replaces
            // the bold typeface set earlier.
            if (typeface != null) {
                Logger.log("FontText", "Calling Save7")
                questionView.setTypeface(typeface)
                invalidate()
            }
        }

        // Set layout params with margins
        val layoutParams =
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            )
        // The margins are scaled per axis, with width scaling for left and right and height
        // scaling for top and bottom. A missing margin object gives 0 on every side.
        layoutParams.setMargins(
            ScaleUtils.scaleWidth(question.question.margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.question.margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, context, false),
        )
        questionView.layoutParams = layoutParams
        return questionView
    }
}
