/*
 * Hosts one content view, sizes itself to its largest child and pushes that size to React Native's
 * UI manager so the shadow node matches. Any layout request posts a runnable that measures and
 * lays out the view again at its current bounds. That runs onMeasure again and so sends another
 * size update.
 */
package com.garrevio

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.LinearLayout

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule

import kotlin.math.max

class NudgeStoryWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    private var contentView: View? = null
    /**
     * Uses the current width and height as EXACTLY specs, so this pass keeps the view's present
     * size while its children are measured and placed again.
     */
    private val measureAndLayout = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }


    override fun requestLayout() {
        super.requestLayout()
        post(measureAndLayout)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val tag = contentView?.tag.toString()
        var maxWidth = 0
        var maxHeight = 0
    
        // Calculate the desired dimensions based on children
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != View.GONE) {
                // A height spec of 0 is UNSPECIFIED mode, so each child reports its natural height
                // while its width follows the parent's spec; for example, children of 300x120 and
                // 280x200 give 300x200.
                child.measure(widthMeasureSpec, 0)
                maxWidth = max(maxWidth, child.measuredWidth)
                maxHeight = max(maxHeight, child.measuredHeight)
            }
        }

    
        // Ensure we respect system minimum values
        maxWidth = max(maxWidth, suggestedMinimumWidth)
        maxHeight = max(maxHeight, suggestedMinimumHeight)

        Log.d("PWidget", "checkDimensions called $maxWidth, $maxHeight")

        // Set the measured dimensions without forcing exact size
        setMeasuredDimension(maxWidth, maxHeight)

        // Notify React Native
        (context as? ThemedReactContext)?.runOnNativeModulesQueueThread {
            (context as? ThemedReactContext)?.getNativeModule(UIManagerModule::class.java)
                ?.updateNodeSize(id, maxWidth, maxHeight)
        }
    }
    
    fun setContentView(view: View) {
        contentView = view
        addView(view)
    }
    
    fun getContentView(): View? {
        return contentView
    }
}
