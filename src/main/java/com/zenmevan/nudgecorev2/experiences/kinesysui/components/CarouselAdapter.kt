/*
 * Adapts a JSON array of widget items into carousel pages: each page is a vertical, full-size
 * LinearLayout holder, and on bind the chosen item is wrapped as a one-element "widgets" document
 * and drawn into the holder by KinesysUiRenderAction inside a main-thread coroutine. The adapter
 * passes itself to that renderer. When looping, the item count becomes Int.MAX_VALUE and bind maps
 * each adapter position back onto the real items by modulo, so the list can be scrolled seemingly
 * without end.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject

class CarouselAdapter(
    val json: JSONObject?,
    private val loop: Boolean?,
    private val items: JsonArray,
    private val context: Context,
    val limit: Int?,
    val autoScroll: Boolean,
    val delay: Int,
    val buttonClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val textClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val imageClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val containerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val timerClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val swipeClickHandler: (Any?, Any?, Any?, Any?, Any?) -> Unit,
    val pageChangeHandler: ((Any?, Any?, Any?, Any?, Any?, Any?) -> Unit)?,
    val root: JSONObject
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = LinearLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        layout.orientation = LinearLayout.VERTICAL

        return CarouselViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val carouselVH = holder as CarouselViewHolder


        // Check if items array is valid
        if (items.size() == 0) {
            Logger.warn("CarouselAdapter", "Items array is empty.")
            return
        }

        // Calculate the index in the original items array
        val itemIndex = if (items.size() > 0) position % items.size() else 0

        Logger.log("CarouselAdapter", "Binding item at position: $itemIndex")

        val widgetsJson = items.get(itemIndex).asJsonObject

        // Wraps the single item as {"widgets": [item]}, the form handed to KinesysUiRenderAction
        // below.
        val jsonToRender = JsonObject()
        val widgetsArray = JsonArray()
        widgetsArray.add(widgetsJson)
        jsonToRender.add("widgets", widgetsArray)

        carouselVH.layout.removeAllViews()

        // Launch render coroutine
        val scope =  CoroutineScope(Dispatchers.Main)
        // Holders are recycled, so an earlier render still running for another position is
        // cancelled first; otherwise it could add its views into a layout that now shows a
        // different item.
        carouselVH.renderJob?.cancel()
        carouselVH.renderJob = scope.launch {
            KinesysUiRenderAction(jsonToRender, carouselVH, this@CarouselAdapter).render()
        }

        carouselVH.layout.gravity = Gravity.CENTER
    }

    // Loops endlessly unless loop is explicitly false
    override fun getItemCount(): Int {
        // With loop null or true and 3 items the count is Int.MAX_VALUE and positions wrap through
        // onBindViewHolder's modulo; an empty array yields 0 whatever loop is.
        return if (loop == false) items.size() else if (items.size() > 0) Int.MAX_VALUE else 0
    }

    class CarouselViewHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout) {
        /**
         * Holds the coroutine rendering this holder's current item, so the next bind can cancel
         * it.
         */
        var renderJob: Job? = null
    }
}
