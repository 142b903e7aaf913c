/*
 * Builds one step of a stepper as a LinearLayout of three children: a connector line, a centred
 * ContainerView2 and a second connector line. The stepper takes the orientation opposite to its
 * parent LinearLayout, so the lines run along the row or column of steps, and each line gets
 * weight 1 to share the space left beside the container. In state 2 the first line is styled from
 * parseLineProperties on the complete JSON, while the other states style both lines from
 * ContainerProperties. Position and count hide the outer line of the first and last step, and
 * hasLines false hides both. Clicks on the container go through handleClick to the container click
 * handler.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.graphics.toColorInt
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.utility.Logger

class StepperComponentView(
    context: Context,
    properties: ContainerProperties,
    completeJson: JsonObject,
    containerComponent: ContainerComponent,
    parent: ViewGroup,
    state: Int,
    position: Int?,
    count: Int?,
    containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    loadingEnabled: Boolean
) : LinearLayout(context) {

    /**
     * Assigned only after both lines are built; if init fails before that point, getContainer and
     * linearContainer throw because the lateinit property is still unset.
     */
    private lateinit var container: ContainerView2
    /**
     * Starts as the constructor's state; it picks the line styling once, during init.
     */
    private var state: Int = state

    init {
        try {
            Logger.log("step commponent",properties.toString())
            Logger.log("step commponent",state.toString())
            // Every click on the container is forwarded to handleClick together with
            // containerClickHandler.
            val clickHandler: View.OnClickListener = View.OnClickListener { v ->
                handleClick(
                    containerComponent,
                    containerClickHandler,
                    v
                )
            }

            /* --- 1.  create left / right line layouts --- */
            val leftLine = LinearLayout(context)
            // If the parent is not a LinearLayout, neither branch of the when below runs: the
            // lines get no layout params or backgrounds and the stepper keeps its default
            // orientation, though all three views are still added.
            val rightLine = LinearLayout(context)

            /* --- 2.  depending on parent orientation set layout params --- */
            when ((parent as? LinearLayout)?.orientation) {
                /* ---------------- PARENT IS VERTICAL → stepper sits in a row ---------------- */
                VERTICAL -> {
                    /* stepper LinearLayout becomes horizontal */
                    orientation = HORIZONTAL
                    // Both lines are lineThickness tall with weight 1, so they split the width
                    // left over by the container equally on either side of it.
                    gravity = Gravity.CENTER_VERTICAL
                    leftLine.orientation  = HORIZONTAL          // each line is a LinearLayout
                    rightLine.orientation = HORIZONTAL

                    leftLine.layoutParams  = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        properties.lineThickness,
                        1f               // weight → will expand
                    )
                    rightLine.layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        properties.lineThickness,
                        1f
                    )
                    // In state 2 only the left line is styled from completeJson; the right line
                    // still follows properties, so, for example, a solid left segment can sit
                    // beside a dashed right one.
                    if (state==2){
                        Logger.log("step commponent state 2",position.toString()  + (properties.lineStyle))
                        val props = parseLineProperties(completeJson)
                        val leftColor = runCatching { Color.parseColor(props.color) }
                            .getOrElse { Color.parseColor(properties.lineColor) }
                        Logger.log("state in stepper",state.toString())
                        Logger.log("state in stepper",props.width.toString())
                        // A solid style with no lineThickness in the JSON gives a null width, and
                        // then the left line gets no background. A missing or unparsable colour
                        // falls back to properties.lineColor.
                        if(props.style == "solid") {
                           leftLine.background =   props.width?.toFloat()?.let {
                                LineDrawableFactory.createLineDrawable(
                                    it,
                                    leftColor,LineStyle.STRAIGHT,Orientation.HORIZONTAL
                                )
                            }
                        }
                        else{
                           // Any style other than "solid", a null style included, draws the left
                           // line dashed at properties.lineThickness, and the parsed width is
                           // ignored.
                           leftLine.background =   LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                leftColor,
                                LineStyle.DASHED,Orientation.HORIZONTAL
                            )
                        }
                        // The right line is solid only when lineStyle equals "solid"; any other
                        // value draws it dashed.
                        rightLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                Color.parseColor(properties.lineColor),
                                LineStyle.STRAIGHT,Orientation.HORIZONTAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            Color.parseColor(properties.lineColor),LineStyle.DASHED,Orientation.HORIZONTAL
                        )

                    }
                    else{
                        Logger.log("step commponent state 1/3",position.toString()  + (properties.lineStyle))
                        // Outside state 2 both lines get the same style, thickness and colour from
                        // properties.
                        leftLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                properties.lineColor.toColorInt(),LineStyle.STRAIGHT,Orientation.HORIZONTAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            Color.parseColor(properties.lineColor),
                            LineStyle.DASHED,Orientation.HORIZONTAL
                        )
                        rightLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                properties.lineColor.toColorInt(),LineStyle.STRAIGHT,Orientation.HORIZONTAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            properties.lineColor.toColorInt(),LineStyle.DASHED,Orientation.HORIZONTAL
                        )
                    }

                    /* stepper spans the parent's full width */
                    layoutParams =  LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )

                }
                  /* ---------------- PARENT IS HORIZONTAL → stepper stacks vertically ---------------- */
                HORIZONTAL -> {
                    /* stepper LinearLayout becomes vertical */
                    orientation = VERTICAL
                    // Lines become lineThickness wide with weight 1 and share the height; the gap
                    // is halved with integer division, so a gap of 10 gives 5 below the top line
                    // and 5 above the bottom one, while a gap of 7 gives 3 and 3.
                    gravity = Gravity.CENTER_HORIZONTAL
                    leftLine.orientation  = VERTICAL

                    leftLine.layoutParams  = LayoutParams(
                        properties.lineThickness,
                        LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        bottomMargin = properties.gap/2
                    }
                    rightLine.layoutParams = LayoutParams(
                        properties.lineThickness,
                        LayoutParams.WRAP_CONTENT,
                        1f
                    ).apply {
                        topMargin = properties.gap/2
                    }

                    if (state==2){
                        Logger.log("step commponent state 2",position.toString())
                        val props = parseLineProperties(completeJson)
                        Logger.log("state in stepper",state.toString())
                        Logger.log("state in stepper",props.width.toString())
                        // Unlike the horizontal branch, the colour here always comes from
                        // properties.lineColor and the parsed colour is not used; a solid style
                        // with a null width still leaves the line without a background.
                        if(props.style == "solid") {
                            leftLine.background =   props.width?.toFloat()?.let {
                                LineDrawableFactory.createLineDrawable(
                                    it,
                                    Color.parseColor(properties.lineColor),LineStyle.STRAIGHT,Orientation.VERTICAL
                                )
                            }

                        }
                        else{
                            leftLine.background =   LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                Color.parseColor(properties.lineColor),LineStyle.DASHED,Orientation.VERTICAL
                            )
                        }
                        rightLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                Color.parseColor(properties.lineColor),LineStyle.STRAIGHT,Orientation.VERTICAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            Color.parseColor(properties.lineColor),LineStyle.DASHED,Orientation.VERTICAL
                        )

                    }
                    else{
                        Logger.log("step commponent state 1/3",position.toString())
                        leftLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                properties.lineColor.toColorInt(),LineStyle.STRAIGHT,Orientation.VERTICAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            Color.parseColor(properties.lineColor),
                            LineStyle.DASHED,Orientation.VERTICAL
                        )
                        rightLine.background = if (properties.lineStyle == "solid")
                            LineDrawableFactory.createLineDrawable(
                                properties.lineThickness.toFloat(),
                                properties.lineColor.toColorInt(),LineStyle.STRAIGHT,Orientation.VERTICAL
                            )
                        else LineDrawableFactory.createLineDrawable(
                            properties.lineThickness.toFloat(),
                            properties.lineColor.toColorInt(),LineStyle.DASHED,Orientation.VERTICAL
                        )
                    }
                    // In a horizontal parent the stepper is only as wide as its content but fills
                    // the parent's height.
                    layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.MATCH_PARENT
                    )

                }
            }

            /* --- 3.  ASSEMBLE --- */
            addView(leftLine)                         // line on left
             Logger.log("centerContrainer",containerComponent.props.toString())
            // The container receives this stepper as its parent argument and the click listener
            // built above.
            container = ContainerView2(
                context,
                containerComponent.props,
                this,
                clickHandler,
                loadingEnabled
            )




            // Weight 0 keeps the container at its intrinsic size, while the two weight-1 lines
            // absorb all remaining space, so the container stays centred.
            val centerHolder = LinearLayout(context).apply {
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT,
                    0f                   // weight = 0 → use intrinsic size
                )
                gravity = Gravity.CENTER
                addView(container)   // container is already created
            }
            addView(centerHolder)

            addView(rightLine)                        // line on right

            /* hide the opposite side if the stepper is first / last */
            if (position ==0) leftLine.visibility  = INVISIBLE
            // With count 3, position 0 hides the left line and position 2 hides the right one;
            // count 1 hides both, and a null position hides neither. INVISIBLE keeps the space, so
            // the container does not shift off centre.
            if (count != null && position == count - 1) rightLine.visibility = INVISIBLE
            Logger.log("abc has Line",properties.hasLines.toString())
            // hasLines false hides both lines whatever the position.
            if(!properties.hasLines){
                leftLine.visibility  = INVISIBLE
                rightLine.visibility = INVISIBLE
            }




        } catch (e: Exception) {
            // Any exception while building is logged and swallowed, so the view may be left partly
            // assembled, possibly without a container.
            Logger.log("Stepper", "Something went wrong " + e.message)
        }
    }

    /**
     * @return the container
     */
    fun getContainer(): ContainerView2 {
        // Throws if init failed before the container was assigned.
        return container
    }

    /**
     * @param container the container to set
     */
    fun setContainer(container: ContainerView2) {
        this.container = container
    }

    /**
     * @return the linearContainer
     */
    val linearContainer: ViewGroup?
        get() {
            // Passes through to the container's own linearContainer.
            return container.linearContainer
        }

    /**
     * @return the state
     */
    fun getState(): Int {
        return state
    }

    /**
     * @param state the state to set
     */
    fun setState(state: Int) {
        // Only stores the value; the lines already drawn during init are not restyled.
        this.state = state
    }

    companion object {
        /**
         * Resolves each line property by looking first in "props_3", then in "props_2", then in
         * "props". The "props" object must be present: a missing one makes the non-null assignment
         * below throw.
         */
        fun parseLineProperties(jsonObject: JsonObject): LineProperties {
            val possibleKeys = listOf("props_3", "props_2")
            val rootProps: JsonObject = jsonObject.getAsJsonObject("props")

            // Returns null when the key is absent or does not hold a JSON object, so that level is
            // skipped.
            fun getNestedObj(key: String): JsonObject? =
                if (jsonObject.has(key) && jsonObject.get(key).isJsonObject)
                    jsonObject.getAsJsonObject(key) else null

            // Try to get lineStyle from the nested props objects, then from props
            val lineStyle = possibleKeys.firstNotNullOfOrNull { key ->
                getNestedObj(key)?.takeIf { it.has("lineStyle") }?.get("lineStyle")?.asString
            } ?: rootProps.takeIf { it.has("lineStyle") }?.get("lineStyle")?.asString

            // Same for lineColor
            val lineColor = possibleKeys.firstNotNullOfOrNull { key ->
                getNestedObj(key)?.takeIf { it.has("lineColor") }?.get("lineColor")?.asString
            } ?: rootProps.takeIf { it.has("lineColor") }?.get("lineColor")?.asString

            // And for lineThickness (as width)
            val lineWidth = possibleKeys.firstNotNullOfOrNull { key ->
                getNestedObj(key)?.takeIf { it.has("lineThickness") }?.get("lineThickness")?.asInt
            } ?: rootProps.takeIf { it.has("lineThickness") }?.get("lineThickness")?.asInt

            return LineProperties(style = lineStyle, color = lineColor, width = lineWidth)
        }

        /**
         * Each field is null when no level of the JSON held the matching key.
         */
        data class LineProperties(
            val style: String?,
            val color: String?,
            val width: Int?
        )

        /**
         * Calls the handler with the component id, its clickType, the target, 15 and closeRoot; a
         * null clickType returns before the handler is called.
         */
        private fun handleClick(
            containerComponent: ContainerComponent,
            buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit?,
            view: View?
        ) {
            /**
             * A null target is replaced with an empty string, so the handler never receives a null
             * target.
             */
            if (containerComponent.props.target != null) buttonClickHandler(
                containerComponent.id,
                containerComponent.props.clickType ?: return,
                containerComponent.props.target!!,
                15,
                containerComponent.props.closeRoot
            ) else buttonClickHandler(
                containerComponent.id,
                containerComponent.props.clickType ?: return,
                "",
                15,
                containerComponent.props.closeRoot
            )
        }
    }
}
