/*
 * Builds one survey question as a vertical LinearLayout holding the question text, the description
 * text, an optional bordered image, and then a free-text comment box with a Submit button.
 * Everything is built once from the SurveyQuestion model during construction. Most sizes go
 * through ScaleUtils, while a few button and box sizes use fixed pixels or dp. SurveyImageLoader
 * fetches the image on an IO coroutine and is given the image view, this widget and the computed
 * size. Pressing Submit wraps the comment text in a JSONArray and passes it to the
 * SelectionListener.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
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
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

/**
 * Takes the question model and a listener at construction; there is no later rebuild, so showing a
 * different question needs a new widget.
 */
class SurveyQuestionWidget(
    context: ContextThemeWrapper?,
    question: SurveyQuestion,
    onSelectionChangedListener: SelectionListener
) : LinearLayout(context) {
    /**
     * Kept so the Submit click handler can report the typed answer after construction has
     * finished.
     */
    private val listener: SelectionListener

    init {
        // The listener is stored before buildContent runs, so the field is set before any child
        // view or click handler exists.
        this.listener = onSelectionChangedListener
        buildContent(question)
    }

    /**
     * Adds children in a fixed order: question text, description, the image wrapper, and then the
     * comment-and-submit block. Later additions appear below earlier ones because the orientation
     * is VERTICAL. Each missing padding, margin or size value counts as 0 before scaling.
     */
    private fun buildContent(question: SurveyQuestion) {
        val widgetLp = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.MATCH_PARENT
        )
        widgetLp.gravity = Gravity.CENTER
        layoutParams = widgetLp

        orientation = VERTICAL
        gravity = Gravity.CENTER

        val imageBuilderView = RoundedImageView(context)
        Log.d("Image Roundness", question.image?.roundness.toString())

        // Without an image roundness, the image corners start from 60 before scaling. The border
        // drawable and the outline further down fall back to 0 instead.
        val roundValue: Int = question.image?.roundness ?: 60

        imageBuilderView.setCornerRadius(
            ScaleUtils.scaleWidth(
                roundValue,
                context, false
            ).toFloat()
        )

        val widgetWidth = ScaleUtils.scaleWidth(question.image?.width ?: 0, context, false)
        var widgetHeight = ScaleUtils.scaleHeight(question.image?.height ?: 0, context, false)
        // With no asset, the height is forced to 0 so the image area takes no vertical space. The
        // width is still taken from the model.
        if (question.image?.asset == null) {
            widgetHeight = 0
        }

        // Inner image size is the outer size minus scaled padding on both sides, minus the
        // unscaled border.top once per axis. With scaled width 300, padding 10 and 10, and border
        // 2, the width is 278. A missing border counts as 0.
        val imageBuilderLp = LayoutParams(
            widgetWidth - ScaleUtils.scaleWidth(
                question.image?.padding?.left ?: 0, context,
                false
            )
                    - ScaleUtils.scaleWidth(
                question.image?.padding?.right ?: 0,
                context,
                false
            ) - (question.image?.border?.top ?: 0),
            widgetHeight - ScaleUtils.scaleHeight(
                question.image?.padding?.top ?: 0, context,
                false
            )
                    - ScaleUtils.scaleHeight(
                question.image?.padding?.bottom ?: 0,
                context,
                false
            ) - (question.image?.border?.top ?: 0)
        )

        // CENTER_CROP fills the inner box and crops any overflow, so the image keeps its aspect
        // ratio at any size the loader receives.
        imageBuilderView.scaleType = ImageView.ScaleType.CENTER_CROP

        Log.d("Image Dimension", "$widgetWidth, $widgetHeight")

        // Each axis is ORed in on its own. For example, horiAlignment "right" and verAlignment
        // "bottom" give END|BOTTOM. An unrecognised or null value adds nothing for that axis, and
        // if both are unknown the gravity stays 0.
        var gravity = 0
        when (question.image?.horiAlignment) {
            "left" -> gravity = gravity or Gravity.START
            "center" -> gravity = gravity or Gravity.CENTER_HORIZONTAL
            "right" -> gravity = gravity or Gravity.END
        }
        when (question.image?.verAlignment) {
            "top" -> gravity = gravity or Gravity.TOP
            "center" -> gravity = gravity or Gravity.CENTER_VERTICAL
            "bottom" -> gravity = gravity or Gravity.BOTTOM
        }

        imageBuilderLp.gravity = gravity

        imageBuilderView.layoutParams = imageBuilderLp

        // Padding container sized to the full scaled width and height. Its padding is the same
        // amount subtracted from the image's layout params, so the image fits inside it. The
        // margins set below sit outside this box.
        val insidePaddingView = LinearLayout(context)
        val insidePaddingLp = LayoutParams(widgetWidth, widgetHeight)
        insidePaddingView.gravity = gravity

        insidePaddingLp.gravity = gravity

        insidePaddingView.setPadding(
            ScaleUtils.scaleWidth(
                question.image?.padding?.left ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.image?.padding?.top ?: 0, context, false
            ),
            ScaleUtils.scaleWidth(
                question.image?.padding?.right ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.image?.padding?.bottom ?: 0, context, false
            )
        )

        insidePaddingLp.setMargins(
            ScaleUtils.scaleWidth(
                question.image?.margin?.left ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.image?.margin?.top ?: 0, context, false
            ),
            ScaleUtils.scaleWidth(
                question.image?.margin?.right ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.image?.margin?.bottom ?: 0, context, false
            )
        )

        insidePaddingView.layoutParams = insidePaddingLp

        insidePaddingView.addView(imageBuilderView)

        // Full-width, wrap-height wrapper that positions the padding container with the same
        // gravity; this is the view added to the widget.
        val insideBorderView = LinearLayout(context)
        val insideBorderLp: LayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        insideBorderView.gravity = gravity

        insideBorderLp.gravity = gravity

        insideBorderView.addView(insidePaddingView)

        // The border is painted as the padding container's background and uses border.top for all
        // four sides. The outline and clipping apply to the image's container only.
        if (question.image?.hasBorder == true) {
            val insideBorderDrawable = BorderDrawable(
                question.image?.border?.top?.toFloat() ?: 0f,
                question.image?.border?.top?.toFloat() ?: 0f,
                question.image?.border?.top?.toFloat() ?: 0f,
                question.image?.border?.top?.toFloat() ?: 0f,
                ColorUtils.parseColorOrDefault(question.image?.borderColor ?: "#FFFFFF"),
                ScaleUtils.scaleWidth(question.image?.roundness ?: 0, context, false).toFloat(),
                question.image?.borderOpacity ?: 0, 0, 0
            )

            insidePaddingView.outlineProvider =
                RoundedOutlineProvider(
                    ScaleUtils.scaleWidth(question.image?.roundness ?: 0, context, false).toFloat()
                )
            // Clipping to the rounded outline keeps the image corners inside the border's radius.
            insidePaddingView.clipToOutline = true
            insidePaddingView.background = insideBorderDrawable
        }

        val questionBuilderText = TextView(context)
        questionBuilderText.text = question.question?.text ?: ""
        questionBuilderText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(
                question.question.fontSize ?: 12, context, false
            )
                .toFloat()
        )
        // A missing or unparseable fontColor falls back to black. The same holds for
        // description.fontColor and primaryColor.
        questionBuilderText.setTextColor(ColorUtils.parseColorOrDefault(question.question.fontColor))

        // ff and fv are joined with an underscore into one font key, so ff "A" and fv "B" ask for
        // "A_B". Both must be non-null for any load to be tried.
        val ff = question.question.ff
        val fv = question.question.fv

        if (ff != null && fv != null) {
            Logger.log("FontText", "Calling Save8")
            val font = "${ff}_${fv}"
            // A typeface is only requested when requireInstance() returns non-null. If that check
            // fails or loadTypeface returns null, the TextView keeps its default typeface.
            val face: Typeface? = if (NudgeCentralRepository.requireInstance() != null) {
                NudgeCentralRepository.loadTypeface(font, context)
            }else {
                null
            }

            if (face != null) {
                Logger.log("FontText", "Calling Save7")
                questionBuilderText.typeface = face
                invalidate()
            }
        }

        // "center" maps to CENTER and "right" to RIGHT. Any other value, null included, falls
        // through to LEFT.
        val gravityVal =
            if ("center" == question.question.alignment
            ) Gravity.CENTER else if ("right" == question.question.alignment
            ) Gravity.RIGHT else Gravity.LEFT
            questionBuilderText.gravity = gravityVal

        questionBuilderText.setPadding(
            ScaleUtils.scaleWidth(question.question.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.question.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.question.padding?.bottom ?: 0, context, false)
        )
        // Runs after the custom font is applied, so the question text is always bold on top of
        // whichever typeface it has. The description gets no such step.
        questionBuilderText.setTypeface(questionBuilderText.typeface, Typeface.BOLD)

        // The margins live in FrameLayout params even though the parent is a LinearLayout.
        val questionLp = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        questionLp.setMargins(
            ScaleUtils.scaleWidth(
                question.question.margin?.left ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.question.margin?.top ?: 0, context, false
            ),
            ScaleUtils.scaleWidth(
                question.question.margin?.right ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.question.margin?.bottom ?: 0, context, false
            )
        )
        questionBuilderText.layoutParams = questionLp

        addView(questionBuilderText)


        // The description repeats the question's steps for text, size, font, colour, alignment,
        // padding and margins, except that it is never made bold.
        val descriptionBuilderText = TextView(context)
        descriptionBuilderText.text = question.description.text
        descriptionBuilderText.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(
                question.description.fontSize ?: 12, context, false
            )
                .toFloat()
        )
        val dff = question.description.ff
        val dfv = question.description.fv

        if (dff != null && dfv != null) {
            Logger.log("FontText", "Calling Save8")
            val font = "${dff}_${dfv}"
            val face: Typeface? = if (NudgeCentralRepository.requireInstance() != null) {
                NudgeCentralRepository.loadTypeface(font, context)
            }else {
                null
            }

            if (face != null) {
                Logger.log("FontText", "Calling Save7")
                descriptionBuilderText.typeface = face
                invalidate()
            }
        }

        descriptionBuilderText.setTextColor(ColorUtils.parseColorOrDefault(question.description.fontColor))
        val descriptionGravity =
            if ("center" == question.description.alignment) Gravity.CENTER
            else if ("right" == question.description.alignment) Gravity.RIGHT
            else Gravity.LEFT
        descriptionBuilderText.gravity = descriptionGravity
        descriptionBuilderText.setPadding(
            ScaleUtils.scaleWidth(question.description.padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(question.description.padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(question.description.padding?.bottom ?: 0, context, false)
        )

        val descriptionLp = FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        descriptionLp.setMargins(
            ScaleUtils.scaleWidth(
                question.description.margin?.left ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.description.margin?.top ?: 0, context, false
            ),
            ScaleUtils.scaleWidth(
                question.description.margin?.right ?: 0, context,
                false
            ),
            ScaleUtils.scaleHeight(
                question.description.margin?.bottom ?: 0, context, false
            )
        )
        descriptionBuilderText.layoutParams = descriptionLp

        addView(descriptionBuilderText)

        addView(insideBorderView)

        // The URL is resolved on the calling thread before the coroutine starts. The loader gets
        // the final widgetWidth and widgetHeight, which is 0 when there is no asset, along with
        // the raw image model.
        val imageUrl: String = AssetUrlResolver.resolveAssetUrl(question.image?.asset ?: "")
        Logger.log("ImageUrl", imageUrl)

        val questionImage = question.image
        // load() runs on the IO dispatcher. Any update to the image view or this widget is
        // therefore up to the loader.
        CoroutineScope(Dispatchers.IO).launch {
            SurveyImageLoader(
                imageUrl,
                imageBuilderView,
                this@SurveyQuestionWidget,
                widgetWidth,
                widgetHeight,
                questionImage
            ).load()
        }

        // Submit Button

        val submitParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (39 * context.resources.displayMetrics.density + 0.5f).toInt()
        ).apply {
            setMargins(30, 20, 30, 20)
        }

        // Transparent fill with a 2 px stroke. It is used as the comment box's background, not the
        // button's.
        val submitDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 20f // rounded corners
            setColor(Color.TRANSPARENT)

            var colorInt = Color.BLACK
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse. The
            // exception is swallowed, so the stroke stays black.
            try {
                colorInt = Color.parseColor(question.secondaryColor)
            } catch (e: IllegalArgumentException) {}
            val borderWidthPx = 2
            setStroke(borderWidthPx, colorInt)
        }

        // Solid pill-shaped fill for the Submit button, coloured with primaryColor and falling
        // back as described for the text colours.
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 60f // rounded corners
            setColor(ColorUtils.parseColorOrDefault(question.primaryColor))
        }

        // The label, the 13sp size and the white text colour are fixed and do not depend on the
        // question model.
        val submitButton = Button(context).apply {
            layoutParams = submitParams
            background = drawable
            text = "Submit"
           textSize = 13f
           setTextColor(Color.parseColor("#ffffff"))
        }

        // The height is 96 dp; at density 2.0 that is 96*2+0.5 = 192.5, or 192 px. The side
        // margins are a scaled 30, and the top and bottom margins reuse the question text's
        // margins.
        val commentParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (96 * context.resources.displayMetrics.density + 0.5f).toInt()
        ).apply {
            setMargins(
                ScaleUtils.scaleWidth(30, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(30, context, false),
                ScaleUtils.scaleHeight(question.question.margin?.bottom ?: 0, context, false)
            )
        }

        val commentBox = EditText(context).apply {
            hint = "Enter your answer"
            textSize = 12f
            setGravity(Gravity.TOP)
            // Raw-pixel padding with no right inset. Gravity TOP keeps the typed text at the top
            // of the tall box.
            setPadding(20, 20, 0, 20)
            layoutParams = commentParams
            background = submitDrawable
            setTextColor(ColorUtils.parseColorOrDefault(question.primaryColor))
        }

        submitButton.setOnClickListener { _ ->
            try {
                // The Editable is turned into a string by concatenation, so the array always holds
                // exactly one string. An empty box sends [""].
                val answers = JSONArray().put("" + commentBox.text)
                val callback = Runnable { }
                listener.onAnswerSelected(answers)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        }

        // Vertical stack of the comment box, a 70 px spacer View and the Submit button. The stack
        // is added last, so it sits below the image.
        val buttonsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setGravity(Gravity.CENTER)
            addView(commentBox)
            val divider = View(context)
            val dividerParams = LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, 70
            )

            divider.layoutParams = dividerParams
            addView(divider)
            addView(submitButton)
        }

        // Add the button layout to the parent layout
        addView(buttonsLayout)
    }
}
