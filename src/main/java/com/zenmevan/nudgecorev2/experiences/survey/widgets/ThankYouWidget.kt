/*
 * Builds a survey's last screen from a SurveyQuestion as a vertical, centred stack of views. The
 * optional button is the only interactive part, and a tap sends its label to the SelectionListener
 * as a one-element answer.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.utility.ColorUtils
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import org.json.JSONArray

/**
 * The closing screen of a survey: the question text as title, the description below it and, when
 * hasCta is set, a button labelled cta that opens link (if any) and reports the tap through the
 * listener.
 */
class ThankYouWidget(
    context: ContextThemeWrapper,
    question: SurveyQuestion,
    private val listener: SelectionListener
) : LinearLayout(context) {

    /**
     * The order of the addView calls below sets the order on screen: title, then description, then
     * the optional button.
     */
    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        gravity = Gravity.CENTER
        addView(textView(question.question.text, question.question.fontSize, question.question.fontColor).apply {
            setTypeface(null, Typeface.BOLD)
        })
        addView(textView(question.description.text, question.description.fontSize, question.description.fontColor))
        // hasCta is nullable, and null counts as false, so the screen has no button and reports
        // nothing.
        if (question.hasCta == true) {
            addView(Button(context).apply {
                text = question.cta
                isAllCaps = false
                setTextColor(Color.WHITE)
                // This is a rounded background in primaryColor; a missing or unparsable colour
                // turns black through parseColorOrDefault.
                background = GradientDrawable().apply {
                    cornerRadius = 60f
                    setColor(ColorUtils.parseColorOrDefault(question.primaryColor))
                }
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                    // The margins are raw pixels and, unlike the text size, are not scaled to the
                    // screen.
                    setMargins(100, 20, 100, 20)
                }
                setOnClickListener {
                    // The link opens before the listener is told. A null link skips navigation,
                    // but the tap is still reported.
                    question.link?.let { NavigationUtils.openUrl(it, "EXTERNAL") }
                    // A null cta is sent as "", so the listener always gets an array with exactly
                    // one string.
                    listener.onAnswerSelected(JSONArray().put(question.cta ?: ""))
                }
            })
        }
    }

    /**
     * Builds one centred text line. A null fontSize defaults to 12 before scaling, and a null or
     * bad fontColor gives black.
     */
    private fun textView(value: String?, fontSize: Int?, fontColor: String?) = TextView(context).apply {
        text = value
        gravity = Gravity.CENTER
        // The scaled size is set in raw pixels (COMPLEX_UNIT_PX), so Android applies no further sp
        // scaling on top.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScaleUtils.scaleHeight(fontSize ?: 12, context, false).toFloat())
        setTextColor(ColorUtils.parseColorOrDefault(fontColor))
        setPadding(20, 20, 20, 20)
    }
}
