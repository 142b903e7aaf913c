/*
 * Builds a single-choice survey question as a vertical LinearLayout: question and description
 * texts, an optional framed image, one styled Button per option, a spacer and a Submit button, all
 * created once from the SurveyQuestion model during construction. Model sizes, paddings and
 * margins pass through ScaleUtils, and colors go through ColorUtils.parseColorOrDefault with
 * fallbacks chained through optionProps, primaryColor and secondaryColor. Tapping an option
 * repaints every option button in the unselected style, highlights the tapped one and stores its
 * text in selectedChoice. Submit hands that choice to the SelectionListener as a one-element
 * JSONArray, or shows a toast if nothing is chosen. The image loads asynchronously: its path is
 * resolved through the local image cache off the main thread, then Glide or Picasso fill the view
 * on the main thread.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.RoundedOutlineProvider
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ColorUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils

import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.io.File
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

/**
 * The whole view tree is built in init from question, so the model must already hold all texts,
 * options and styles when the view is constructed. listener is reached only through the Submit
 * button.
 */
class SurveyQuestionView2(
    context: ContextThemeWrapper,
    private val question: SurveyQuestion,
    private val listener: SelectionListener,
) : LinearLayout(context) {


    /**
     * Text of the currently highlighted option, null until an option is tapped. onOptionClicked
     * writes it, clearSelection resets it, and submitSelection checks it to choose between calling
     * the listener and showing a toast.
     */
    private var selectedChoice: String? = null


    init {
        buildLayout()
    }

    /**
     * Children are added in a fixed order, which is also their vertical order on screen: question
     * text, description, image wrapper, option buttons, spacer, Submit. Each section reads its own
     * part of the model and uses defaults where a field is null.
     */
    private fun buildLayout() {
        // Container
        layoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }
        orientation = VERTICAL
        gravity = Gravity.CENTER

        // Question text
        val questionText = TextView(context).apply {
            text = question.question.text
            // A missing or invalid fontColor falls back to the default color.
            setTextColor(
                ColorUtils.parseColorOrDefault(
                    question.question.fontColor,
                )
            )
            // The font size is treated as design units, scaled by ScaleUtils.scaleHeight and
            // applied in pixels, so it follows the screen height rather than the user's font
            // scale; 12 is used when the model gives none.
            val lineHeight = question.question.fontSize ?: 12
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScaleUtils.scaleHeight(lineHeight, context, false).toFloat()
            )


            // Set font if available
            if (question.question.ff != null && question.question.fv != null) {
                Logger.log("FontText", "Calling Save8")
                // The typeface key joins ff and fv with an underscore, e.g. ff "Inter" and fv
                // "700" give "Inter_700"; both must be non-null, or the default typeface stays.
                val fontKey = question.question.ff + "_" + question.question.fv
                val typeface = if (NudgeCentralRepository.requireInstance() != null) NudgeCentralRepository.loadTypeface(
                    fontKey,
                    context
                ) else null
                // When no typeface is found for the key, the TextView keeps the theme's default
                // font.
                if (typeface != null) {
                    Logger.log("FontText", "Calling Save7")
                    setTypeface(typeface)
                    this@SurveyQuestionView2.invalidate()
                }
            }

            val alignment = question.question.alignment // fallback to left

            // Only "center" and "right" are recognised; null or any other value, including "left",
            // aligns the text to the left.
            val gravity = when (alignment) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setGravity(gravity)

            // Padding is scaled per axis: left and right by width, top and bottom by height. A
            // null padding object means zero on every side.
            val padding = question.question.padding
            setPadding(
                ScaleUtils.scaleWidth(padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(padding?.bottom ?: 0, context, false)
            )

            val margin = question.question.margin
            Logger.log("marginQues", margin.toString())
            // Width MATCH_PARENT makes the text span the whole row, so the gravity chosen above
            // decides where the text sits within it.
            val params = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    ScaleUtils.scaleWidth(margin?.left ?: 0, context, false),
                    ScaleUtils.scaleHeight(margin?.top ?: 0, context, false),
                    ScaleUtils.scaleWidth(margin?.right ?: 0, context, false),
                    ScaleUtils.scaleHeight(margin?.bottom ?: 0, context, false)
                )
            }
            layoutParams = params
        }
        addView(questionText)

        // Built the same way as the question text but from question.description, with the same
        // defaults for size, color, alignment, padding and margin.
        val descriptionText = TextView(context).apply {
            text = question.description.text
            val lineHeight = question.description.fontSize ?: 12
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                ScaleUtils.scaleHeight(lineHeight, context, false).toFloat()
            )
            // A missing or invalid fontColor falls back to the default color.
            setTextColor(
                ColorUtils.parseColorOrDefault(
                    question.description.fontColor,
                )
            )

            // Set font if available
            if (question.description.ff !== null && question.description.fv !== null) {
                Logger.log("FontText", "Calling Save8")
                val fontKey = question.description.ff + "_" + question.description.fv
                val typeface = if (NudgeCentralRepository.requireInstance() != null) NudgeCentralRepository.loadTypeface(
                    fontKey,
                    context
                ) else null
                if (typeface != null) {
                    Logger.log("FontText", "Calling Save7")
                    setTypeface(typeface)
                    this@SurveyQuestionView2.invalidate()
                }
            }

            val alignment = question.description.alignment // fallback to left

            val gravity = when (alignment) {
                "center" -> Gravity.CENTER
                "right" -> Gravity.RIGHT
                else -> Gravity.LEFT
            }

            setGravity(gravity)

            val padding = question.description.padding
            setPadding(
                ScaleUtils.scaleWidth(padding?.left ?: 0, context, false),
                ScaleUtils.scaleHeight(padding?.top ?: 0, context, false),
                ScaleUtils.scaleWidth(padding?.right ?: 0, context, false),
                ScaleUtils.scaleHeight(padding?.bottom ?: 0, context, false)
            )

            val margin = question.description.margin

            val params = FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(
                    ScaleUtils.scaleWidth(margin?.left ?: 0, context, false),
                    ScaleUtils.scaleHeight(margin?.top ?: 0, context, false),
                    ScaleUtils.scaleWidth(margin?.right ?: 0, context, false),
                    ScaleUtils.scaleHeight(margin?.bottom ?: 0, context, false)
                )
            }
            layoutParams = params
        }
        addView(descriptionText)


        val centeredImageView: RoundedImageView

        centeredImageView = RoundedImageView(context)

        Log.d("Image Roundness", question.image?.roundness.toString())
        // The image's own corner radius defaults to 60 design units and is scaled by width.
        centeredImageView.cornerRadius =
            ScaleUtils.scaleWidth(question.image?.roundness ?: 60, context, false)
                .toFloat()


        val imgWidth =
            ScaleUtils.scaleWidth(question.image?.width ?: 0, context, false)
        var imgHeight =
            ScaleUtils.scaleHeight(question.image?.height ?: 0, context, false)
        // Without an asset the image height becomes 0, so the image section adds no height, while
        // the model width is kept.
        if (question.image?.asset == null) {
            imgHeight = 0
        }

        // The image view sits inside the padded, bordered container
        val padding = question.image?.padding
        // The inner image size is the container size minus its scaled padding and minus the border
        // thickness from border.top, which is not scaled; e.g. a width scaling to 300 with side
        // paddings scaling to 10 each and border.top 4 gives 300 - 10 - 10 - 4 = 276.
        val imageViewWidth = imgWidth - ScaleUtils.scaleWidth(
            padding?.left ?: 0,
            context,
            false
        ) - ScaleUtils.scaleWidth(padding?.right ?: 0, context, false) - (question.image?.border?.top ?: 0)
        // Height follows the same rule with the top and bottom paddings, subtracting border.top
        // once.
        val imageViewHeight = imgHeight - ScaleUtils.scaleHeight(
            padding?.top ?: 0,
            context,
            false
        ) - ScaleUtils.scaleHeight(
            padding?.bottom ?: 0,
            context,
            false
        ) - (question.image?.border?.top ?: 0)

        val params = LinearLayout.LayoutParams(
            imageViewWidth,
            imageViewHeight
        )

        // CENTER_CROP fills the rounded view and trims any overflow; the GIF path in loadImage
        // switches it to FIT_XY.
        centeredImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)

        Log.d("Image Dimension", "${imgWidth}, ${imgHeight}")

        // One gravity is built from both alignment fields by OR-ing a horizontal and a vertical
        // flag; e.g. "center" and "bottom" give CENTER_HORIZONTAL | BOTTOM. Null or unknown values
        // add nothing, and with both unknown the gravity stays NO_GRAVITY.
        var gravity = Gravity.NO_GRAVITY
        when (question.image?.horiAlignment) {
            "left" -> gravity =
                gravity or Gravity.START

            "center" -> gravity =
                gravity or Gravity.CENTER_HORIZONTAL

            "right" -> gravity =
                gravity or Gravity.END
        }
        when (question.image?.verAlignment) {
            "top" -> gravity =
                gravity or Gravity.TOP

            "center" -> gravity =
                gravity or Gravity.CENTER_VERTICAL

            "bottom" -> gravity =
                gravity or Gravity.BOTTOM

        }
        // The same gravity is used for the image params, the container and the wrapper, so the
        // image lands in the same position at each level.
        params.gravity = gravity

        centeredImageView.setLayoutParams(params)
        // The container takes the full model size; its padding and any border sit inside it,
        // around the smaller image view.
        val containerParams = LinearLayout.LayoutParams(
            imgWidth,
            imgHeight
        )

        val containerLayout = LinearLayout(context)
        containerLayout.setGravity(gravity)

        containerParams.gravity = gravity

        containerLayout.setPadding(
            ScaleUtils.scaleWidth(padding?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(padding?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(padding?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(padding?.bottom ?: 0, context, false)
        )

        val margin = question.image?.margin
        containerLayout.layoutParams = containerParams

        containerLayout.addView(centeredImageView)

        // The wrapper spans the full width so its gravity can place the fixed-size container left,
        // center or right. The model's image margins go on this wrapper, not on the container.
        val wrapperParams =  LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        wrapperParams.gravity = gravity
        wrapperParams.setMargins(
            ScaleUtils.scaleWidth(margin?.left ?: 0, context, false),
            ScaleUtils.scaleHeight(margin?.top ?: 0, context, false),
            ScaleUtils.scaleWidth(margin?.right ?: 0, context, false),
            ScaleUtils.scaleHeight(margin?.bottom ?: 0, context, false)
        )
        val imageWrapper = LinearLayout(context).apply {
            setGravity(gravity)
            setLayoutParams(wrapperParams)

            addView(containerLayout)
        }
        addView(imageWrapper)

        val border = question.image?.border
        Log.d("Border", border?.toString() ?: "null")
        // Only when hasBorder is true does the container get a border background and outline
        // clipping. loadImage also checks this flag to decide whether to resize the image.
        if (question.image?.hasBorder == true) {
            // Each width passed to BorderDrawable is taken from border.top and defaults to 0 when
            // there is no border.
            val borderTop = border?.top?.toFloat() ?: 0f
            val borderEnd = border?.top?.toFloat() ?: 0f
            val borderBottom = border?.top?.toFloat() ?: 0f
            val borderSize = border?.top?.toFloat() ?: 0f

            // A missing borderColor is replaced by "#FFFFFF" before parsing.
            val borderColor = ColorUtils.parseColorOrDefault(question.image?.borderColor ?: "#FFFFFF")
            val cornerRadius = question.image?.roundness?.toFloat() ?: 0f
            val borderDrawable = BorderDrawable(
                borderTop,
                borderEnd,
                borderBottom,
                borderSize,
                borderColor,
                cornerRadius,
                question.image?.borderOpacity ?: 0,
                0,
                0
            )

            val roundness = question.image?.roundness?.toFloat() ?: 0f

            // These are set on containerLayout only, which is clipped to an outline with the
            // unscaled image roundness.
            containerLayout.outlineProvider = RoundedOutlineProvider(roundness)
            containerLayout.clipToOutline = true
            containerLayout.background = borderDrawable
        }

        val image = question.image?.asset ?: ""

        // Returns at once; the image arrives asynchronously, after buildLayout has added the
        // remaining children.
        loadImage(image, centeredImageView, question.image, imgWidth, imgHeight)


        // Option style values are resolved once and shared by every button. onOptionClicked
        // recomputes them with the same fallbacks, so both places must change together for a
        // repainted button to match its first look.
        val roundness2 = question.optionProps?.roundness ?: 60

        val parsedRoundValue = ScaleUtils.scaleWidth(roundness2, context, false)
        val parsedColor = question.optionProps?.color ?: "#FFFFFF"
        // selColor falls back to the survey's primaryColor and then white; fontColor falls back to
        // secondaryColor and then black.
        val selColor = question.optionProps?.selColor ?: question.primaryColor ?: "#FFFFFF"
        val fontColor = question.optionProps?.fontColor ?: question.secondaryColor ?: "#000000"
        val selFontColor = question.optionProps?.selFontColor ?: "#FFFFFF"
        val fontSize = ScaleUtils.scaleHeight(question.optionProps?.fontSize ?: 36, context, false)
        val lineHeight = ScaleUtils.scaleHeight(question.optionProps?.lineHeight ?: 54, context, false)
        val borderColor = question.optionProps?.borderColor ?: question.primaryColor ?: "#FFFFFF"
        val borderOpacity = question.optionProps?.borderOpacity ?: 100

        // Collected so that each click handler can repaint every option. The lambdas capture this
        // list, and it is complete before any tap can happen.
        val buttons = mutableListOf<Button>()
        question.options.forEach { option ->
            val button = Button(context).apply {
                if (question.optionProps?.ff != null && question.optionProps?.fv != null) {
                    Logger.log("FontText", "Calling Save8")
                    val fontKey = question.optionProps?.ff + "_" + question.optionProps?.fv
                    val typeface = if (NudgeCentralRepository.requireInstance() != null) NudgeCentralRepository.loadTypeface(
                        fontKey,
                        context
                    ) else null
                    if (typeface != null) {
                        Logger.log("FontText", "Calling Save7")
                        setTypeface(typeface)
                        this@SurveyQuestionView2.invalidate()
                    }
                }
                // This color is replaced a few lines below by fontColor, which also includes the
                // secondaryColor fallback.
                setTextColor(
                    ColorUtils.parseColorOrDefault(
                        question.optionProps?.fontColor
                    )
                )

                Logger.log("FontSize", question.optionProps?.fontSize.toString())
                Logger.log("FontSizeLineHeight", question.optionProps?.lineHeight.toString())

                // Applied in pixels straight from the model, without ScaleUtils, with 36 as the
                // default.
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    question.optionProps?.fontSize?.toFloat() ?: 36f
                )
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                // setLineHeight exists only from API 28, so older devices keep the font's natural
                // line spacing. The value is in pixels and falls back to fontSize, then 36.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    setLineHeight(question.optionProps?.lineHeight ?: question.optionProps?.fontSize ?: 36)
                }
                // Buttons capitalise their text by default; this keeps the option text as written.
                isAllCaps = false
                text = option
                setTextColor(ColorUtils.parseColorOrDefault(fontColor))
                val parsedBorderColor = ColorUtils.parseColorOrDefault(borderColor)
                // Opacity is a percentage mapped to a 0..255 alpha and truncated: 100 gives 255,
                // 50 gives 127 (from 127.5), and 0 gives a fully transparent border.
                val alpha = (borderOpacity / 100f * 255).toInt()
                val colorWithOpacity = Color.argb(
                    alpha,
                    Color.red(parsedBorderColor),
                    Color.green(parsedBorderColor),
                    Color.blue(parsedBorderColor)
                )

                // The unselected look is a rounded rectangle with the scaled option roundness, a
                // stroke of border.top (default 5) scaled by width, and the option color as fill.
                background = GradientDrawable().apply {
                    cornerRadius = parsedRoundValue.toFloat()
                    setStroke(
                        ScaleUtils.scaleWidth(
                            question.optionProps?.border?.top ?: 5,
                            context, false
                        ),
                        colorWithOpacity
                    )
                    setColor(
                        ColorUtils.parseColorOrDefault(
                            parsedColor
                        )
                    )
                }
                // This padding and the margins below are raw pixels and are not scaled like the
                // model values.
                setPadding(16, 8, 16, 8)

                val params = LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(100, 20, 100, 20)
                }
                layoutParams = params

                // The handler passes this button and its option text, so the stored choice is the
                // visible text. Two options with identical text send the same answer.
                setOnClickListener {
                    onOptionClicked(buttons, this, option, it)
                }
            }
            buttons.add(button)
            addView(button)
        }

        val submitDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // The radius of 60 is in raw pixels and is not scaled.
            cornerRadius = 60f
            // primaryColor goes through parseColorOrDefault, like the option colors, so a missing
            // or unparseable value falls back to the default color.
            setColor(ColorUtils.parseColorOrDefault(question.primaryColor))
        }
        val scale = context.resources.displayMetrics.density


        val params1 = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(100, 20, 100, 20)
        }

        val submitButton = Button(context).apply {
            this.layoutParams = params1
            background = submitDrawable
            text = "Submit"
            // textSize assigned as a float is in scaled pixels (sp), unlike the pixel sizes used
            // for the model-driven text.
            textSize = 13f
            setTextColor(Color.parseColor("#ffffff"))
        }
        // A spacer 50 px tall separates the options from Submit.
        addView(createSpacer())
        addView(submitButton)
        submitButton.setOnClickListener {
            submitSelection(it)
        }
    }

    /**
     * Recomputes the option styles, paints every button in the unselected style, then paints the
     * tapped button with selColor and selFontColor and records its text. Resetting all buttons
     * first keeps only one option highlighted at a time.
     */
    private fun onOptionClicked(buttons: List<Button>, button: Button, choice: String, it: View) {
        val parsedRoundValue = ScaleUtils.scaleWidth(question.optionProps?.roundness ?: 60, context, false)
        val parsedColor = question.optionProps?.color ?: "#FFFFFF"
        val selColor = question.optionProps?.selColor ?: question.primaryColor ?: "#FFFFFF"
        val fontColor = question.optionProps?.fontColor ?: question.secondaryColor ?: "#000000"
        val selFontColor = question.optionProps?.selFontColor ?: "#FFFFFF"
        val fontSize = ScaleUtils.scaleHeight(question.optionProps?.fontSize ?: 36, context, false)
        val lineHeight = ScaleUtils.scaleHeight(question.optionProps?.lineHeight ?: 54, context, false)
        val borderColor = question.optionProps?.borderColor ?: question.primaryColor ?: "#FFFFFF"
        val borderOpacity = question.optionProps?.borderOpacity ?: 100

        val parsedBorderColor = ColorUtils.parseColorOrDefault(borderColor)
        val alpha = (borderOpacity / 100f * 255).toInt()
        val colorWithOpacity = Color.argb(
            alpha,
            Color.red(parsedBorderColor),
            Color.green(parsedBorderColor),
            Color.blue(parsedBorderColor)
        )

            // One drawable instance is set on all unselected buttons, and a new pair of drawables
            // is created on every click.
            val skillBtnbckground = GradientDrawable().apply {
                cornerRadius = parsedRoundValue.toFloat()
                setStroke(
                    ScaleUtils.scaleWidth(
                        question.optionProps?.border?.top ?: 5
                        , context, false
                    ),
                    colorWithOpacity
                )
                setColor(ColorUtils.parseColorOrDefault(parsedColor))
            }

            // Same shape and stroke as the unselected style; only the fill changes to selColor, so
            // selection shows through fill and text color alone.
            val curskillBtnbckground = GradientDrawable().apply {
                cornerRadius = parsedRoundValue.toFloat()
                setStroke(
                    ScaleUtils.scaleWidth(
                        question.optionProps?.border?.top ?: 5
                        , context, false
                    ), colorWithOpacity
                )
                setColor(ColorUtils.parseColorOrDefault(selColor))
            }

            // Repaints every option, including the tapped one, before the tapped one is
            // highlighted below.
            for (skillBtn in buttons) {
                skillBtn.setBackground(skillBtnbckground)
                skillBtn.setTextColor(ColorUtils.parseColorOrDefault(fontColor))
            }

            button.setBackground(curskillBtnbckground)
            button.setTextColor(ColorUtils.parseColorOrDefault(selFontColor))
            // Tapping the same option again reapplies the same styles; tapping another option
            // replaces the stored choice.
            selectedChoice = choice

        Logger.log("Selected Option", selectedChoice ?: "null")
    }

    /**
     * After this, Submit shows the toast until a new option is tapped.
     */
    private fun clearSelection() {
        selectedChoice = null
    }
    /**
     * Sends the chosen option to the listener as a JSONArray holding one string, e.g. ["Yes"].
     * With nothing selected, it shows a short toast and does not call the listener. A
     * JSONException or IOException on this path is rethrown wrapped in a RuntimeException, so it
     * propagates out of the click handler.
     */
    @Throws(JSONException::class, IOException::class)
    private fun submitSelection(it: View) {
        if (selectedChoice != null) {
            Logger.log("Selected Option", selectedChoice ?: "null")
            try {
                val jsonObj = JSONArray().put(selectedChoice)
                val resetSelection = Runnable {
                    clearSelection()
                }
                listener.onAnswerSelected(jsonObj)
            } catch (e: JSONException) {
                throw RuntimeException(e)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
        } else {
            Toast.makeText(context, "Select At least One Option", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A blank full-width view, 50 px tall; the height is in raw pixels.
     */
    private fun createSpacer(): View {
        return View(context).apply {
            val params = LayoutParams(
                LayoutParams.MATCH_PARENT,
                50
            )
            layoutParams = params
        }
    }


    /**
     * Resolves the asset URL, looks up a cached copy on an IO coroutine, then picks a loader by
     * file type on the main thread. GIFs use Glide sized to the container. Other images use
     * Picasso, which resizes them to the container unless the image has a border. If Picasso fails
     * with the cached path, it retries once with the resolved remote URL, and a second failure is
     * only logged. width and height are the container sizes from buildLayout, not the inner image
     * view size.
     */
    private fun loadImage(imageUrl: String, centeredImageView: RoundedImageView, imageModel: Image?, width: Int, height: Int) {
        val imageUrl = AssetUrlResolver.resolveAssetUrl(imageUrl)
        Logger.log("ImageUrl", imageUrl)
        // The cache lookup runs on Dispatchers.IO in a new scope that is not tied to this view, so
        // removing the view does not cancel it.
        CoroutineScope(Dispatchers.IO).launch {
            // Requires NudgeSessionData.context to be set; otherwise the !! throws inside the IO
            // coroutine before any loading starts.
            val imageLocalDb = ImageCacheManager(NudgeSessionData.context!!)
            // The result is used as either a File or a String below. Glide takes it as is, but the
            // Picasso branches load nothing for any other type.
            val imgLoadUrl = imageLocalDb.resolveImagePath(imageUrl)
            // View and loader calls must run on the main thread, so loading switches to
            // Dispatchers.Main.
            CoroutineScope(Dispatchers.Main).launch {
                try {

                    // GIF detection matches ".gif" anywhere in the resolved URL, ignoring case,
                    // while the next check requires the URL to end in ".svg".
                    if (imageUrl.contains(".gif", true)) {
                        Logger.log("ImageUrl GIF", imageUrl)
                        centeredImageView.setScaleType(ImageView.ScaleType.FIT_XY)
                        // Glide decodes at the container size, and dontTransform skips Glide's own
                        // transformations, so FIT_XY stretches the frames to the view.
                        Glide.with(context)
                            .asGif()
                            .load(imgLoadUrl)
                            .override(width, height)
                            .dontTransform()
                            .into(centeredImageView)

                    } else if (imageUrl.endsWith(".svg", true)) {
                        Logger.log("ImageUrl subtask SVG", imageUrl)

                    } else {
                        // Bordered images load at their natural size with no resize, leaving the
                        // scale type and the container's clipping to fit them.
                        if (imageModel?.hasBorder == true) {
                            if (imgLoadUrl is File) {
                                // Uri.fromFile turns the cached file into a file URI that Picasso
                                // can load; NO_CACHE skips Picasso's disk cache lookup for it.
                                Picasso.get().load(Uri.fromFile(imgLoadUrl))
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .into(centeredImageView, object : Callback {
                                        override fun onSuccess() {

                                        }

                                        override fun onError(e: Exception?) {
                                            Log.e("Error", e.toString())
                                            // Falls back to the resolved remote URL when the
                                            // cached source cannot be loaded.
                                            Picasso.get().load(imageUrl)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .into(centeredImageView, object : Callback {
                                                    override fun onSuccess() {

                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Log.e("Error", e.toString())

                                                    }
                                                })
                                        }
                                    })
                            } else if (imgLoadUrl is String) {
                                Picasso.get().load(imgLoadUrl)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .into(centeredImageView, object : Callback {
                                        override fun onSuccess() {

                                        }

                                        override fun onError(e: Exception?) {
                                            Log.e("Error", e.toString())
                                            Picasso.get().load(imageUrl)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .into(centeredImageView, object : Callback {
                                                    override fun onSuccess() {

                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Log.e("Error", e.toString())

                                                    }
                                                })
                                        }
                                    })
                            }
                        } else {
                            Logger.log("ImageUrl subtask", imageUrl)

                            if (imgLoadUrl is File) {
                                // resize uses the container size, so the decoded bitmap matches
                                // the space reserved in buildLayout.
                                Picasso.get().load(Uri.fromFile(imgLoadUrl))
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(width, height)
                                    .into(centeredImageView, object : Callback {
                                        override fun onSuccess() {

                                        }

                                        override fun onError(e: Exception?) {
                                            Log.e("Error", e.toString())
                                            Picasso.get().load(imageUrl)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .resize(width, height)
                                                .into(centeredImageView, object : Callback {
                                                    override fun onSuccess() {

                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Log.e("Error", e.toString())

                                                    }
                                                })
                                        }
                                    })
                            } else if (imgLoadUrl is String) {
                                Picasso.get().load(imgLoadUrl)
                                    .networkPolicy(NetworkPolicy.NO_CACHE)
                                    .resize(width, height)
                                    .into(centeredImageView, object : Callback {
                                        override fun onSuccess() {

                                        }

                                        override fun onError(e: Exception?) {
                                            Log.e("Error", e.toString())
                                            Picasso.get().load(imageUrl)
                                                .networkPolicy(NetworkPolicy.NO_CACHE)
                                                .resize(width, height)
                                                .into(centeredImageView, object : Callback {
                                                    override fun onSuccess() {

                                                    }

                                                    override fun onError(e: Exception?) {
                                                        Log.e("Error", e.toString())

                                                    }
                                                })
                                        }
                                    })
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // Catches only errors thrown while the loads are being started; failures
                    // reported later go through the Picasso callbacks instead.
                    Logger.log("Error", ex.toString())
                }
            }
        }
    }

}
