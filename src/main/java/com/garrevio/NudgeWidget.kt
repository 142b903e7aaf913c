/*
 * Uses the same sizing scheme as NudgeStoryWidget, on a FrameLayout. It measures itself to its
 * largest visible child and sends that pixel size to the UIManager on the native modules queue
 * thread. The posted measureAndLayout runnable makes each requestLayout end in a new measure at
 * the current bounds, so each layout request from the hosted content is reported again.
 */
package com.garrevio

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerModule

class NudgeWidget @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    private var contentView: View? = null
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
        val tag = contentView?.getTag().toString()
        var maxWidth = 0
        var maxHeight = 0
    
        // Calculate the desired dimensions based on children
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility != GONE) {
                child.measure(widthMeasureSpec, 0)
                maxWidth = maxOf(maxWidth, child.measuredWidth)
                maxHeight = maxOf(maxHeight, child.measuredHeight)
            }
        }
    
        // Ensure we respect system minimum values
        maxWidth = maxOf(maxWidth, suggestedMinimumWidth)
        // suggestedMinimumWidth and suggestedMinimumHeight come from the minimum size and the
        // background, so an empty widget still reports at least those values.
        maxHeight = maxOf(maxHeight, suggestedMinimumHeight)

        Log.d("PWidget", "checkDimensions called $maxWidth, $maxHeight")

        // Set the measured dimensions without forcing exact size
        setMeasuredDimension(maxWidth, maxHeight)

        // Notify React Native
        (context as? ThemedReactContext)?.runOnNativeModulesQueueThread {
            (context as? ThemedReactContext)?.getNativeModule(UIManagerModule::class.java)
                ?.updateNodeSize(id, maxWidth, maxHeight)
        }
    }
    
    /**
     * contentView keeps only the last view passed, while each call adds another child.
     */
    fun setContentView(view: View) {
        contentView = view
        addView(view)
    }
    
    fun getContentView(): View? {
        return contentView
    }
}
