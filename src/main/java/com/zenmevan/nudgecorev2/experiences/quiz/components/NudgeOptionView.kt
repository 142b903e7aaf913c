package com.zenmevan.nudgecorev2.experiences.quiz.components

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/**
 * One answer option of a quiz question: its text in a padded, tappable row.
 */
class NudgeOptionView(context: Context) : AppCompatTextView(context) {
    init {
        setPadding(24, 24, 24, 24)
        textSize = 16f
    }
}
