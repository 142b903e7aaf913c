/*
 * Holds the settings for one UI container as a single Kotlin data class: layout, alignment,
 * background, border, progress bar, scrolling, action, list items and font fields. Nothing here
 * reads or checks these values; they are only stored. Colors are hex strings, and sizes such as
 * width and height are strings defaulting to "hugContent". Counts such as curCount and maxCount
 * are also strings.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonArray

/**
 * Only customHtml, ff and fv have no default, so every constructor call must pass them; ff and fv
 * may still be null. Most fields are var, but lineColor, lineStyle and hasLines are val, so copy()
 * is the only way to change them. Equality and copy() cover all parameters.
 */
data class ContainerProperties(
    var orientation: String = "vertical",
    var margin: margin = margin(0, 0, 0, 0),
    var padding: padding = padding(0, 0, 0, 0),
    var closeRoot: Boolean? = false,
    var width: String = "hugContent",

    var height: String = "hugContent",
    var curCount: String = "0",
    var maxCount: String = "100",
    var barBgColor: String = "#ffffff",
    var barColor: String = "#000000",

    var hasBg: Boolean = false,
    var asset: String? = null,
    var bgColor: String = "#ffffff",
    var bgOpacity: Int = 100,
    var customHtml: String,
    var bgObjectFit: String = "cover",
    var horiAlignment: String = "left",
    var verAlignment: String = "top",
    var horiContentAlignment: String = "left",

    var verContentAlignment: String = "top",
    var hasBorder: Boolean = false,
    var visibility: Boolean = true,
    var dataSource: String? = null,
    var borderColor: String? = "#000000",

    var spans: Int? = null,
    var borderOpacity: Int = 100,
    var roundness: Int = 0,
    var border: Border = Border(0, 0, 0, 0),
    var sIndex: Int? = null,

    var hasAction: Boolean = false,
    var clickType: String? = null,
    var target: String? = null,
    var hasTransition: Boolean = false,
    var transition: Any = 0,

    var constHeight: Int = 10,
    var constWidth: Int = 10,
    var autoScroll: Boolean? = false,
    var autoScrollDuration: Int? = 3,
    var hasProgress: Boolean? = true,
    var progressColorOn: String? = "#000000",

    var progressColorOff: String? = "#000000",
    var items: JsonArray? = null,
    var selectedValue: String = "",
    var selectedKey: String = "",
    var hasLoop: Boolean = false,
    var sAsset: String = "",
    var modal: Boolean = true,
    var rid: String? = null,
    val lineColor:String="#000000",
    val lineStyle:String="solid",
    var lineThickness:Int =0,
    var gap:Int =0,
    val hasLines:Boolean=false,
    var ff: String?,
    var fv: String?,
    var fontColor: String = "#000000",
    var fontSize: Int = 16,
    var lineHeight: Int = 0,
    var alignment:String="left"
) {


}
