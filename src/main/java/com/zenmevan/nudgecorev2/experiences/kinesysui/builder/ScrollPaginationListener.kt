/*
 * Touch listener that asks for the next batch of grid items when the user scrolls down close to
 * the bottom of the page container. On each touch event it compares the scroll view's scrollY with
 * the value from the previous event, and it checks the distance to the bottom only on a downward
 * move. When the view is near enough, it hands its stored data, style, paging and callback
 * arguments to the builder's renderGridItems. It passes the container's current index and the
 * IntRef's element as they are at that moment.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ExperienceContainerView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class ScrollPaginationListener(
    private val scrollView: ViewGroup,
    private val pageContainer: ExperienceContainerView,
    private val builder : KinesysUiBuilder,
    private val autoLoad: Boolean,
    private val widget: ContainerComponent,
    private val params: HashMap<String, String>,
    private val pageSize: Int?,
    private val dataJson : JSONObject?,
    private val styleJson : JSONObject?,
    private val component : ContainerComponent,
    private val propsJson : JSONObject?,
    private val context : Context,
    private val extraJson : JSONObject?,
    private val index: Ref.IntRef,
    private val totalSize : Int?,
    private val onActionClickFirst: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSecond: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickThird: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFourth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickFifth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onActionClickSixth: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    private val onComplexActionClick: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
    private val showProgress : Boolean,
    private val batchSize : Int?,
    private val maxItems : Int?,

) : View.OnTouchListener{

    /**
     * Holds the scrollY from the previous touch event. It starts at 0, so the first event with any
     * positive scroll counts as downward.
     */
    private var lastScrollY = 0
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        Logger.log("ScrollDebug","touch Detected")

        val scrollY = scrollView.scrollY
        Logger.log("ScrollDebug", "${scrollY}")

        // Check if user is scrolling down
        if (scrollY > lastScrollY) {
            Logger.log("ScrollDebug", "condition satisfied")

            val visibleHeight = scrollView.height
            // The content height is the inner linear container's height, not the scroll view's own
            // height.
            val contentHeight = pageContainer.linearContainer.height

            // Example: scrollY 900 and height 600 against content 1505 gives 1500 >= 1495, so a
            // batch is requested, while content 1600 would not trigger a request. Each qualifying
            // event makes its own call, so several move events in one drag can each request a
            // batch.
            if (scrollY + visibleHeight >= contentHeight - 10) { // Load when near the bottom

                builder.renderGridItems(
                    autoLoad,
                    params,
                    pageContainer.currentIndex,
                    dataJson,
                    styleJson,
                    component,
                    pageContainer,
                    propsJson,
                    context,
                    extraJson,
                    index.element,
                    totalSize,
                    onActionClickFirst,
                    onActionClickSecond,
                    onActionClickThird,
                    onActionClickFourth,
                    onActionClickFifth,
                    onActionClickSixth,
                    onComplexActionClick,
                    showProgress,
                    batchSize,
                    component.props.orientation,
                    maxItems
                )
            }

            else {
                Logger.log("ScrollDebug", "Condition not met to load next batch. scrollY + visibleHeight: ${scrollY + visibleHeight}, threshold: ${contentHeight - 200}")
            }
        }

        // This is updated on every event, including upward moves, so the next comparison is
        // against the latest position.
        lastScrollY = scrollY
        // Returning false leaves the event unconsumed, so the scroll view still performs its own
        // scrolling.
        return false
    }
}
