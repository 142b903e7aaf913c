/*
 * Builds a spinner adapter from a JSON array of objects with label and value fields, keeping each
 * pair in order so an adapter position maps to both. The collapsed view and each dropdown row are
 * built fresh by createItemLayout and styled from the ContainerProperties font, color, size and
 * line height. Dropdown rows get a white background, black text and a checkbox that is ticked only
 * for selectedPosition. getView and getSelectedValue both write selectedPosition, so whichever ran
 * last decides which row shows as checked.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.google.gson.JsonArray
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.Logger

class AssetSpinnerAdapter(
    context: Context,
    jsonArray: JsonArray,
    backgroundColor:String,
    private val containerProps: ContainerProperties
) : ArrayAdapter<Pair<String, String>>(context, android.R.layout.simple_spinner_item) {

    /**
     * Label and value pairs in JSON order; the same list is added to the adapter, so its indexes
     * match adapter positions.
     */
    private val dropdownItems = ArrayList<Pair<String, String>>()
    /**
     * -1 means nothing is selected, so no dropdown checkbox is ticked until getView or
     * getSelectedValue runs.
     */
    private var selectedPosition = -1

    init {
        jsonArray.forEach {
            val obj = it.asJsonObject
            // Each element must be an object with label and value fields; if one is missing, get
            // returns null and asString fails.
            val text = obj.get("label").asString
            val value = obj.get("value").asString
            dropdownItems.add(Pair(text, value)) // Save both display text & value
        }

        addAll(dropdownItems) // Show only display text in Spinner
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    /**
     * Besides returning the value, it records the position as selected and refreshes so the
     * dropdown redraws its checkboxes; a position outside the list throws.
     */
    fun getSelectedValue(position: Int): String {
        selectedPosition = position
        notifyDataSetChanged() // Refresh Spinner UI
        return dropdownItems[position].second // Return value field
    }

    fun createItemLayout(position: Int, isDropdown: Boolean): LinearLayout {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if(isDropdown){
            layout.setPadding(20, 20, 20, 20)
        }
        layout.gravity = Gravity.CENTER_VERTICAL

        val textView = AppCompatTextView(context)
        textView.layoutParams = LinearLayout.LayoutParams(
            0, // width is 0 because weight will control it
            ViewGroup.LayoutParams.WRAP_CONTENT,
            1f // weight so it can shrink if needed
        )
        // If font family and version are both present, try to load it
        if (containerProps.ff != null && containerProps.fv != null) {
            Logger.log("FontText", "Calling Save8")
            // Family and version are joined by an underscore, e.g. ff "Inter" and fv "2" give
            // "Inter_2".
            val fontKey = containerProps.ff+"_"+containerProps.fv
            val typeface = NudgeCentralRepository.loadTypeface(fontKey, context)

            // A null typeface leaves the platform default font in place.
            if (typeface != null) {
                Logger.log("FontText","Calling Save7")
                textView.typeface = typeface
                textView.invalidate()
            }
        }
        // fontColor must be a color string that parseColor accepts, such as "#RRGGBB", or this
        // call throws.
        textView.setTextColor(Color.parseColor(containerProps.fontColor))
        // Size is applied in raw pixels, not sp, so it does not follow the user's text scale
        // setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, containerProps.fontSize.toFloat())
        textView.lineHeight = containerProps.lineHeight

        textView.text = dropdownItems[position].first



            // Dropdown rows replace the configured color with black on white, so only the
            // collapsed view uses fontColor.
            if(isDropdown){
                layout.setBackgroundColor(Color.WHITE)
                textView.setTextColor(Color.BLACK)
            }






        if(isDropdown) {
            Logger.log("isDropdown","true $position $selectedPosition")
            val checkBox = CheckBox(context)
            checkBox.isChecked = (position == selectedPosition)
            // The checkbox takes no focus or clicks, so taps go to the spinner row and select the
            // item.
            checkBox.isFocusable = false
            checkBox.isFocusableInTouchMode = false
            checkBox.isClickable = false
            layout.addView(checkBox)
        }
        layout.addView(textView)
        return layout
    }

    /**
     * convertView is ignored, so a new layout is built on every call.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createItemLayout(position, true)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The collapsed view shows the current choice, so its position becomes selectedPosition
        // and the next dropdown ticks that row.
        selectedPosition = position
        return createItemLayout(position, false)
    }
}
