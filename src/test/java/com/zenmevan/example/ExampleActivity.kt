package com.zenmevan.example

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent
import com.zenmevan.nudgecorev2.experiences.stories.components.NudgeStoryTray

/**
 * The example host's screen: its views carry the labels that campaigns name (the tooltip
 * targets, an app component and a story tray).
 */
class ExampleActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Home"; tag = "home_title" })
            addView(TextView(context).apply { text = "Cart"; tag = "cart_button" })
            addView(NudgeAppComponent(context).apply { tag = "home_banner" })
            addView(NudgeStoryTray(context).apply { tag = "home_stories" })
            addView(TextView(context).apply { text = "Offers"; tag = "home_offers"; id = android.R.id.summary })
            // A view as React Native makes it: an id and no tag, until JS labels it (addLabel).
            addView(TextView(context).apply { text = "Deals"; id = OFFERS_VIEW })
        })
    }

    companion object {
        const val OFFERS_VIEW = 7001
    }
}
