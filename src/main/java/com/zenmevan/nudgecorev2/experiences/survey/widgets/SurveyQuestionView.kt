/*
 * Builds one survey question screen as a vertical LinearLayout, entirely inside the constructor: a
 * title, a description, an optional image held in two nested containers, one toggle button per
 * option, a spacer and a Submit button. Sizes, paddings and margins from the SurveyQuestion model
 * go through ScaleUtils before use, while several button metrics are fixed pixel values. Option
 * buttons share the selectedOptions list through applyOptionStyle, which adds or removes an
 * option's text and restyles that button. Submit reads the list and hands it to the listener as a
 * JSONArray. The image is fetched off the main thread by loadImage and appears after the layout
 * already exists.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException

import java.io.File
import java.io.IOException

/**
 * The view is complete once constructed, because init runs buildLayout, so the SurveyQuestion and
 * listener must be final at construction time. A null listener still lets the user toggle options,
 * but Submit then reports nothing.
 */
class SurveyQuestionView(
    context: ContextThemeWrapper?,
    data: SurveyQuestion,
    private val listener: SelectionListener?
) : LinearLayout(context) {

    private val question: SurveyQuestion = data

    /**
     * Holds the texts of the currently selected options in the order they were picked.
     * applyOptionStyle is the only writer and the Submit click handler the only reader. Options
     * are matched by text, so two options with identical text share one entry.
     */
    private val selectedOptions = mutableListOf<String>()

    init {
        // Runs the whole build during construction; nothing here is deferred except the image
        // fetch started from loadImage.
        buildLayout()
    }

    private fun buildLayout() {

        this.layoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
                gravity = Gravity.CENTER
            }

        orientation = VERTICAL
        gravity = Gravity.CENTER

        // The title, description and option buttons follow the same pattern: size and color from
        // the model, an optional custom font, alignment, then scaled padding and margins.
        val titleView = TextView(context)
        titleView.text = question.question.text
        // The font size is scaled with ScaleUtils and applied in raw pixels, so the model value is
        // never reinterpreted as sp; a missing fontSize uses 12 before scaling.
        titleView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(question.question.fontSize ?: 12, context, false).toFloat()
        )
        // Bold is only the starting face; a custom font loaded below replaces the whole typeface,
        // including this bold style.
        titleView.setTypeface(null, Typeface.BOLD)
        // The color goes through parseColorOrDefault, like the option colors.
        titleView.setTextColor(ColorUtils.parseColorOrDefault(question.question.fontColor))

        // A custom font is tried only when both ff and fv are present. The name joins them with an
        // underscore, for example ff "Roboto" and fv "Bold" give "Roboto_Bold". If the repository
        // instance is null or loadTypeface returns null, the bold default stays.
        if (question.question.ff != null && question.question.fv != null) {
            Logger.log("FontText", "Calling Save8")
            val fontName = question.question.ff + "_" + question.question.fv
            val localFont: Typeface? = NudgeCentralRepository.requireInstance()?.let {
                NudgeCentralRepository.loadTypeface(
                    fontName,
                    context
                )
            }

            if (localFont != null) {
                Logger.log("FontText", "Calling Save7")
                titleView.typeface = localFont
                invalidate()
            }
        }

        // Only the exact lowercase strings are matched, so "Center" or null both end up left
        // aligned.
        val align = when (question.question.alignment) {
            "center" -> Gravity.CENTER
            "left" -> Gravity.LEFT
            "right" -> Gravity.RIGHT
            else -> Gravity.LEFT// Default to left
        }
        titleView.gravity = align

        // Each side falls back to 0 on its own, so a padding object with only top set still yields
        // zero on the other three sides.
        val paddingLeft = question.question.padding?.left ?: 0
        val paddingTop = question.question.padding?.top ?: 0
        val paddingRight = question.question.padding?.right ?: 0
        val paddingBottom = question.question.padding?.bottom ?: 0
        titleView.setPadding(
            ScaleUtils.scaleWidth(paddingLeft, context, false),
            ScaleUtils.scaleHeight(paddingTop, context, false),
            ScaleUtils.scaleWidth(paddingRight, context, false),
            ScaleUtils.scaleHeight(paddingBottom, context, false)
        )

        // Horizontal values go through scaleWidth and vertical ones through scaleHeight, so
        // margins follow the screen's aspect rather than a single factor.
        val titleLayoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Margin
            val marginLeft = question.question.margin?.left ?: 0
            val marginTop = question.question.margin?.top ?: 0
            val marginRight = question.question.margin?.right ?: 0
            val marginBottom = question.question.margin?.bottom ?: 0
            setMargins(
                ScaleUtils.scaleWidth(marginLeft, context, false),
                ScaleUtils.scaleHeight(marginTop, context, false),
                ScaleUtils.scaleWidth(marginRight, context, false),
                ScaleUtils.scaleHeight(marginBottom, context, false)
            )
        }

        titleView.layoutParams = titleLayoutParams

        addView(titleView)

        val descriptionView = TextView(context)

        // The description repeats the title's steps but is not made bold, so it keeps the platform
        // default face unless a custom font loads.
        descriptionView.text = question.description.text
        descriptionView.setTextColor(ColorUtils.parseColorOrDefault(question.description.fontColor))
        descriptionView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            ScaleUtils.scaleHeight(
                question.description.fontSize ?: 12,
                context,
                false
            ).toFloat()
        )

        // Uses the same "ff_fv" naming and null fallback as the title.
        if (question.description.ff != null && question.description.fv != null) {
            Logger.log("FontText", "Calling Save8")
            val fontName = question.description.ff + "_" + question.description.fv
            val localFont: Typeface? = NudgeCentralRepository.requireInstance()?.let {
                NudgeCentralRepository.loadTypeface(
                    fontName,
                    context
                )
            }

            if (localFont != null) {
                Logger.log("FontText", "Calling Save7")
                descriptionView.typeface = localFont
                invalidate()
            }
        }

        val align2 = when (question.description.alignment) {
            "center" -> Gravity.CENTER
            "left" -> Gravity.LEFT
            "right" -> Gravity.RIGHT
            else -> Gravity.LEFT// Default to left
        }
        descriptionView.gravity = align2

        val paddingLeft2 = question.description.padding?.left ?: 0
        val paddingTop2 = question.description.padding?.top ?: 0
        val paddingRight2 = question.description.padding?.right ?: 0
        val paddingBottom2 = question.description.padding?.bottom ?: 0
        descriptionView.setPadding(
            ScaleUtils.scaleWidth(paddingLeft2, context, false),
            ScaleUtils.scaleHeight(paddingTop2, context, false),
            ScaleUtils.scaleWidth(paddingRight2, context, false),
            ScaleUtils.scaleHeight(paddingBottom2, context, false)
        )

        val descriptionLayoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            // Margin
            val marginLeft = question.description.margin?.left ?: 0
            val marginTop = question.description.margin?.top ?: 0
            val marginRight = question.description.margin?.right ?: 0
            val marginBottom = question.description.margin?.bottom ?: 0
            setMargins(
                ScaleUtils.scaleWidth(marginLeft, context, false),
                ScaleUtils.scaleHeight(marginTop, context, false),
                ScaleUtils.scaleWidth(marginRight, context, false),
                ScaleUtils.scaleHeight(marginBottom, context, false)
            )
        }

        descriptionView.layoutParams = descriptionLayoutParams

        addView(descriptionView)

        // The image sits inside imgCont1, which gives it its box, padding and border, and imgCont1
        // sits inside the full-width imgCont, which places it horizontally.
        val image = RoundedImageView(context)
        val image1 = question.image
        Log.d("Image Roundness", image1?.roundness.toString())

        // A missing image or roundness still rounds the corners, using 60 before scaling.
        val roundness = image1?.roundness ?: 60
        val calRoundness = ScaleUtils.scaleWidth(roundness, context, false)
        image.cornerRadius = calRoundness.toFloat()

        // With no image both sizes are 0, so the containers below take no room.
        val width = image1?.width ?: 0
        val height2 = image1?.height ?: 0
        val scaledWidth = ScaleUtils.scaleWidth(width, context, false)

        // No asset means the image takes no height
        val height = if (image1?.asset != null)
            ScaleUtils.scaleHeight(height2, context, false)
        else 0

        // These raw padding values are used twice: scaled here to shrink the image itself, and
        // scaled again later as imgCont1's padding.
        val padLeft = image1?.padding?.left ?: 0
        val padTop = image1?.padding?.top ?: 0
        val padRight = image1?.padding?.right ?: 0
        val padBottom = image1?.padding?.bottom ?: 0

        // Calculate scaled content dimensions
        val scaledPadLeft = ScaleUtils.scaleWidth(padLeft, context, false)
        val scaledPadRight = ScaleUtils.scaleWidth(padRight, context, false)
        val scaledPadTop = ScaleUtils.scaleHeight(padTop, context, false)
        val scaledPadBottom = ScaleUtils.scaleHeight(padBottom, context, false)

        // Account for border if present
        val borderWidth = image1?.border?.top ?: 0
        val finalWidth = scaledWidth - scaledPadLeft - scaledPadRight - borderWidth
        val finalHeight = height - scaledPadTop - scaledPadBottom - borderWidth

        // These params belong to the image as a child of imgCont1, a LinearLayout, which is why
        // LinearLayout.LayoutParams with a gravity are used.
        val layoutParams2 = LayoutParams(finalWidth, finalHeight)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        Log.d("Image Dimension", "${scaledWidth}, ${height}")

        // horizontalGravity holds the horizontal part, taken from horiAlignment, and verticalGravity below holds the
        // vertical part, taken from verAlignment. An unknown or missing value adds NO_GRAVITY,
        // which is 0, so only the other axis applies.
        val horizontalGravity = when (image1?.horiAlignment) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "left" -> Gravity.START
            "right" -> Gravity.END
            else -> Gravity.NO_GRAVITY
        }

        val verticalGravity = when (image1?.verAlignment) {
            "center" -> Gravity.CENTER_VERTICAL
            "top" -> Gravity.TOP
            "bottom" -> Gravity.BOTTOM
            else -> Gravity.NO_GRAVITY
        }

        // Example: horiAlignment "center" and verAlignment "top" give CENTER_HORIZONTAL or TOP,
        // while "left" with a missing verAlignment gives START alone.
        val imgGravity = horizontalGravity or verticalGravity

        layoutParams2.gravity = imgGravity

        image.layoutParams = layoutParams2

        val imgCont1 = LinearLayout(context)
        // The outer box uses the full scaled size; its padding, set below, is what takes the space
        // subtracted in finalWidth and finalHeight.
        val imgLayoutParams =
            LayoutParams(scaledWidth, height)

        // The same gravity is set on the container, which places the image inside it, and on its
        // params, which places the container inside imgCont.
        imgCont1.gravity = imgGravity
        imgLayoutParams.gravity = imgGravity

        imgCont1.setPadding(
            ScaleUtils.scaleWidth(padLeft, context, false),
            ScaleUtils.scaleHeight(padTop, context, false),
            ScaleUtils.scaleWidth(padRight, context, false),
            ScaleUtils.scaleHeight(padBottom, context, false)
        )

        val imageMargin = image1?.margin
        val imgMarLeft = ScaleUtils.scaleWidth(imageMargin?.left ?: 0, context, false)
        val imgMarTop = ScaleUtils.scaleHeight(imageMargin?.top ?: 0, context, false)
        val imgMarRight = ScaleUtils.scaleWidth(imageMargin?.right ?: 0, context, false)
        // Margins are applied to imgCont1, so they push the padded, bordered box away from its
        // neighbours rather than the bare image.
        val imgMarBot =
            ScaleUtils.scaleHeight(imageMargin?.bottom ?: 0, context, false)

        imgLayoutParams.setMargins(imgMarLeft, imgMarTop, imgMarRight, imgMarBot)

        imgCont1.layoutParams = imgLayoutParams
        imgCont1.addView(image)

        val imgCont = LinearLayout(context)
        val imgLayoutParams2 = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // imgCont's gravity is what positions imgCont1 across the full width, for example
        // centering it when horiAlignment is "center".
        imgCont.gravity = imgGravity
        imgLayoutParams2.gravity = imgGravity
        imgCont.addView(imgCont1)


        addView(imgCont)

        // All four sides use border.top, so a border set only on other sides draws nothing. The
        // border color falls back to "#FFFFFF" and the opacity to 0.
        if (image1?.hasBorder == true) {
            // Create BorderDrawable for the image border
            val borderDrawable = BorderDrawable(
                image1.border?.top?.toFloat() ?: 0f,
                image1.border?.top?.toFloat() ?: 0f,
                image1.border?.top?.toFloat() ?: 0f,
                image1.border?.top?.toFloat() ?: 0f,
                ColorUtils.parseColorOrDefault(image1.borderColor ?: "#FFFFFF"),
                image1.roundness?.toFloat() ?: 0f,
                image1.borderOpacity ?: 0,
                0,
                0
            )

            // The outline uses the raw roundness, not the scaled value given to the image's
            // cornerRadius, and clipToOutline trims imgCont1's children to that rounded shape.
            imgCont1.outlineProvider = RoundedOutlineProvider(image1.roundness?.toFloat() ?: 0f)
            imgCont1.clipToOutline = true
            // Set the drawable as the container's background so it shows around the image
            imgCont1.background = borderDrawable
        }

        // A missing asset is passed on as an empty string, and the height of 0 computed above
        // keeps the image empty in size either way.
        val url = image1?.asset ?: ""
        loadImage(url, image, image1, scaledWidth, height)

        Log.d("optionsProps", "${question.optionProps}")
        // Create buttons dynamically
        for (option in question.options) {
            // Each button captures its own option text, so later clicks toggle exactly that entry
            // in selectedOptions.
            val button = Button(context)
            button.text = option

            if (question.optionProps?.ff != null && question.optionProps?.fv != null) {
                Logger.log("FontText", "Calling Save8")
                val fontName = question.optionProps?.ff + "_" + question.optionProps?.fv
                val localFont: Typeface? = NudgeCentralRepository.requireInstance()?.let {
                    NudgeCentralRepository.loadTypeface(
                        fontName,
                        context
                    )
                }

                if (localFont != null) {
                    Logger.log("FontText", "Calling Save7")
                    button.typeface = localFont
                    invalidate()
                }
            }

            button.setTextColor(ColorUtils.parseColorOrDefault(question.optionProps?.fontColor))
            // The raw optionProps fontSize is used in pixels without scaling; 36 applies when it
            // is missing.
            button.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                question.optionProps?.fontSize?.toFloat() ?: 36f
            )
            button.textAlignment = View.TEXT_ALIGNMENT_CENTER

            // setLineHeight exists only from API 28. The chain uses lineHeight, then fontSize,
            // then 36, all unscaled pixels, so older devices keep the default line spacing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                button.lineHeight = question.optionProps?.lineHeight ?: question.optionProps?.fontSize ?: 36
            }

            button.setAllCaps(false)

            val selColor = question.optionProps?.selColor ?: question.primaryColor ?: "#FFFFFF"
            val color = question.optionProps?.color ?: "#FFFFFF"

            val fontColor = question.optionProps?.fontColor ?: question.secondaryColor ?: "#000000"
            val selFontColor = question.optionProps?.selFontColor ?: "#FFFFFF"

            val roundness = question?.optionProps?.roundness ?: 60
            val calRoundness = ScaleUtils.scaleWidth(roundness, context, false)

            val fontSize = question.optionProps?.fontSize ?: 36
            val calFontSize = ScaleUtils.scaleHeight(fontSize, context, false)

            val lineHeight = question.optionProps?.lineHeight ?: 54
            val calLineHeight = ScaleUtils.scaleHeight(lineHeight, context, false)

            // Border color prefers optionProps.borderColor, then primaryColor, then white.
            val borderColor = question.optionProps?.borderColor ?: question.primaryColor ?: "#FFFFFF"
            val borderOpacity = question.optionProps?.borderOpacity ?: 100

            // Create the border stroke
            val borderRgb = ColorUtils.parseColorOrDefault(borderColor)
            // Opacity is a percentage turned into an alpha byte and truncated. Examples: 100 gives
            // 255, 40 gives 102, 50 gives 127.5 which becomes 127.
            val alpha = (borderOpacity / 100f * 255).toInt()
            val newColor = Color.argb(
                alpha,
                Color.red(borderRgb),
                Color.green(borderRgb),
                Color.blue(borderRgb)
            )

            // Create the GradientDrawable for rounded corners and stroke
            val unselectedDrawable = GradientDrawable().apply {
                cornerRadius = calRoundness.toFloat()
                // Only the top border value sets the stroke width, 5 when missing, then scaled
                // with scaleWidth.
                val borderWidth = question?.optionProps?.border?.top ?: 5
                val calBorderWidth = ScaleUtils.scaleWidth(borderWidth, context, false)
                setStroke(
                    calBorderWidth,
                    newColor
                )
                setColor(
                    ColorUtils.parseColorOrDefault(color)
                )
            }

            // Set the background drawable for the button
            button.background = unselectedDrawable

            // Set padding for inner content
            button.setPadding(16, 8, 16, 8)

            // Set layout params with margins
            val buttonLayoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(100, 20, 100, 20)
            }
            button.layoutParams = buttonLayoutParams

            // Text color resolves from optionProps.fontColor, then secondaryColor, then black,
            // matching the unselected color in applyOptionStyle.
            button.setTextColor(ColorUtils.parseColorOrDefault(fontColor))

            // Click listener
            button.setOnClickListener {
                // A JSONException or IOException escaping the toggle is rethrown wrapped in
                // RuntimeException, so it surfaces as an unchecked crash on the main thread rather
                // than being swallowed.
                try {
                    applyOptionStyle(option, button)
                } catch (e: JSONException) {
                    throw RuntimeException(e)
                } catch (e: IOException) {
                    throw RuntimeException(e)
                }
            }

            addView(button)
        }

        // Submit Button
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        shape.cornerRadius = 60f

        // A missing or invalid primaryColor falls back to the default color.
        shape.setColor(ColorUtils.parseColorOrDefault(question.primaryColor))

        val metrics = context.resources.displayMetrics

        val submitBtnLayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        ).apply {
            setMargins(100, 20, 100, 20)
        }

        val submitButton = Button(context).apply {
            layoutParams = submitBtnLayoutParams
            background = shape
            text = "Submit"
            // The textSize property takes sp, unlike the pixel sizes set with COMPLEX_UNIT_PX
            // elsewhere in this layout.
            textSize = 13f
            setTextColor(Color.parseColor("#ffffff"))
        }
        // The spacer always comes right after the last option button and before Submit, adding a
        // 50 pixel gap.
        addView(createSpacer())
        addView(submitButton)

        submitButton.setOnClickListener {
            // Submit does nothing but show a Toast until at least one option is selected.
            // Otherwise the listener receives the option texts in selection order, for example
            // picking B then A sends ["B","A"].
            if (selectedOptions.isNotEmpty()) {
                listener?.onAnswerSelected(JSONArray(selectedOptions))
            } else {
                Toast.makeText(context, "Select At least One Option", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Resolves the asset URL, finds a local or remote source on an IO thread, then loads it into
     * the image on the main thread. canvasWidth and canvasHeight set the decode size for GIFs and
     * for unbordered Picasso loads.
     */
    fun loadImage(imageUrl: String, image: RoundedImageView, imageData: Image?, canvasWidth: Int, canvasHeight: Int) {
        val resolvedUrl = AssetUrlResolver.resolveAssetUrl(imageUrl)
        Logger.log("ImageUrl", resolvedUrl)

        CoroutineScope(Dispatchers.IO).launch {
            // Requires NudgeSessionData.context to be set before this runs; the !! throws inside
            // the IO coroutine otherwise, outside the try below.
            val imageCacheManager = ImageCacheManager(NudgeSessionData.context!!)
            // The result is matched below as either a File, meaning a cached copy, or a String,
            // loaded as a URL; any other type matches no branch and the image stays empty.
            val result = imageCacheManager.resolveImagePath(resolvedUrl)

            // View and Picasso calls must run on the main thread, so the load moves back to Main
            // after the IO lookup.
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // Determine file type by extension
                    val isGif = resolvedUrl.contains(".gif", ignoreCase = true)
                    val isSvg = resolvedUrl.endsWith(".svg", ignoreCase = true)

                    if (isGif) {
                        // Handle GIF
                        Logger.log("ImageUrl GIF", resolvedUrl)
                        // FIT_XY stretches each GIF frame to the canvas size given to override,
                        // and dontTransform stops Glide applying its own crop on top.
                        image.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(context)
                            .asGif()
                            .load(result)
                            .override(canvasWidth, canvasHeight)
                            .dontTransform()
                            .into(image)
                    } else if (isSvg) {
                        // SVG files are only logged
                        Logger.log("ImageUrl subtask SVG", resolvedUrl)
                    } else {
                        // For other image types, use Picasso
                        if (imageData?.hasBorder == true) {
                            when (result) {
                                is File -> {
                                    // Load from cached file
                                    Picasso.get()
                                        .load(android.net.Uri.fromFile(result))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(image, object : Callback {
                                            override fun onSuccess() {
                                            }

                                            override fun onError(e: Exception?) {
                                                // On a failed load a transparent drawable is set, so
                                                // the image area stays blank instead of showing
                                                // anything earlier.
                                                image.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                                                Logger.log("Error", "This is an error ${e.toString()}")
                                            }
                                        })
                                }
                                is String -> {
                                    // Load directly from URL
                                    Picasso.get()
                                        .load(result)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(image, object : Callback {
                                            override fun onSuccess() {
                                            }

                                            override fun onError(e: Exception?) {
                                                image.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                                                Logger.log("Error", "This is an error ${e.toString()}")
                                            }
                                        })
                                }
                            }
                        } else {
                            Logger.log("ImageUrl subtask", resolvedUrl)
                            when (result) {
                                is File -> {
                                    // Load from cached file
                                    Picasso.get()
                                        .load(android.net.Uri.fromFile(result))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(canvasWidth, canvasHeight)
                                        .into(image, object : Callback {
                                            override fun onSuccess() {
                                            }

                                            override fun onError(e: Exception?) {
                                                image.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                                                Logger.log("Error", "This is an error ${e.toString()}")
                                            }
                                        })
                                }
                                is String -> {
                                    // Load directly from URL
                                    Picasso.get()
                                        .load(result)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(canvasWidth, canvasHeight)
                                        .into(image, object : Callback {
                                            override fun onSuccess() {
                                            }

                                            override fun onError(e: Exception?) {
                                                image.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                                                Logger.log("Error", "This is an error ${e.toString()}")
                                            }
                                        })
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Only exceptions thrown synchronously while starting a load land here;
                    // Picasso reports its load failures through onError instead.
                    Logger.log("Error", e.toString())
                }
            }
        }
    }

    /**
     * Toggles one option in selectedOptions and swaps the button's look between selected and
     * unselected. Both drawables are rebuilt on every click with the same radius and stroke as
     * buildLayout, so only the fill and text color visibly change.
     */
    private fun applyOptionStyle(option: String, button: Button) {

        val roundness = question?.optionProps?.roundness ?: 60
        val calRoundness = ScaleUtils.scaleWidth(roundness, context, false)

        // Set different colors based on selection state
        val selColor = question?.optionProps?.selColor ?: question?.primaryColor ?: "#FFFFFF" // Use selColor or primaryColor or default to white

        val color = question?.optionProps?.color ?: "#FFFFFF" // Use color or default to white

        val fontColor = question?.optionProps?.fontColor ?: question?.secondaryColor ?: "#000000" // Use fontColor or secondaryColor or default to black
        val selFontColor = question?.optionProps?.selFontColor ?: "#FFFFFF" // Use selFontColor or default to white

        val fontSize = question?.optionProps?.fontSize ?: 36
        val calFontSize = ScaleUtils.scaleHeight(fontSize, context, false)

        val lineHeight = question?.optionProps?.lineHeight ?: 54
        val calLineHeight = ScaleUtils.scaleHeight(lineHeight, context, false)

        val borderColor = question?.optionProps?.borderColor ?: question?.primaryColor ?: "#FFFFFF"
        val borderOpacity = question?.optionProps?.borderOpacity ?: 100

        // Create the border stroke
        val borderRgb = ColorUtils.parseColorOrDefault(borderColor)
        // Same opacity math as in buildLayout, so a toggled button keeps its border color and
        // alpha.
        val alpha = (borderOpacity / 100f * 255).toInt()
        val newColor = Color.argb(alpha, Color.red(borderRgb), Color.green(borderRgb), Color.blue(borderRgb))

        // Create the GradientDrawable for rounded corners and stroke
        val selectedDrawable = GradientDrawable().apply {
            cornerRadius = calRoundness.toFloat()
            val borderWidth = question?.optionProps?.border?.top ?: 5
            val calBorderWidth = ScaleUtils.scaleWidth(borderWidth, context, false)
            setStroke(calBorderWidth, newColor)
            // Fill comes from selColor, which falls back to primaryColor and then white.
            setColor(ColorUtils.parseColorOrDefault(selColor))
        }

        val unselectedDrawable = GradientDrawable().apply {
            cornerRadius = calRoundness.toFloat()
            val borderWidth = question?.optionProps?.border?.top ?: 5
            val calBorderWidth = ScaleUtils.scaleWidth(borderWidth, context, false)
            setStroke(calBorderWidth, newColor)
            setColor(ColorUtils.parseColorOrDefault(color))
        }

        // Toggle the option and restyle the button accordingly
        if (option in selectedOptions) {
            selectedOptions.remove(option)
            button.background = unselectedDrawable
            button.setTextColor(ColorUtils.parseColorOrDefault(fontColor))
        } else {
            selectedOptions.add(option)
            button.background = selectedDrawable
            button.setTextColor(ColorUtils.parseColorOrDefault(selFontColor))
        }
        Logger.log("Selected Option", selectedOptions.toString())
    }

    /**
     * Returns a full-width View 50 pixels tall, unscaled, used as vertical space before the Submit
     * button.
     */
    fun createSpacer(): View {
        val spacer = View(context)  // Create a new View
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            50
        )  // Set width and height
        spacer.layoutParams = layoutParams

        return spacer
    }
}
