/*
 * Expands compact JSON payloads into their long form and merges variant objects into base objects.
 * expandNode walks objects and arrays recursively and builds new ones. It renames each abbreviated
 * key through a lookup table and turns coded size, alignment, fit, orientation and tooltip values
 * into names, chosen by the expanded key. toGsonObject converts an org.json object to Gson by
 * serializing and reparsing it. mergeVariant overlays one object on a copy of another, merging
 * "props"/"pr_" entries deeply, or copying only a fixed key set when branching. The lookup maps
 * are read here and never changed.
 */
package com.zenmevan.nudgecorev2.repository

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenmevan.nudgecorev2.utility.IdGenerator
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONArray
import org.json.JSONObject

internal object JsonKeyMapper {

    /**
     * Maps abbreviated keys to long names; a key not listed is kept as it is. Expansion is a
     * single lookup and the result is never looked up again, so "{" becomes "v", not "text".
     * Entries that map a key to itself change nothing, since the fallback already returns the raw
     * key.
     */
    private val keyExpansions = hashMapOf(
        "api" to "api",
        "a" to "asset",
        "sa" to "sAsset",
        "ba" to "bgAsset",
        "ra" to "reAsset",
        "aa" to "spotlightArrowAsset",
        "ti" to "thumbnail_image",
        "ct" to "clickType",
        "tg" to "target",
        "sidx" to "sIndex",
        "q" to "question",
        "o" to "options",
        "u" to "duration",
        "so" to "skipOption",
        "sc" to "skip_cnds",
        "co" to "correctOptions",
        "mv" to "maxValue",
        "pt" to "promTh",
        "inp" to "inputType",
        "req" to "isRequired",
        "dt" to "detTh",
        "ui" to "uiType",
        "aci" to "app_component_ids",
        "ut" to "ui_trigger",
        "t" to "type",
        "wi" to "widgets",
        "ff" to "ff",
        "fv" to "fv",
        "pi" to "page_id",
        "tit" to "title",
        "v" to "text",
        "s" to "sections",
        "!" to "margin",
        "#" to "top",
        "$" to "bottom",
        "svc" to "showVideoControls",
        "sxb" to "showExpandedButton",
        "%" to "left",
        "&" to "right",
        "(" to "padding",
        ")" to "width",
        "*" to "height",
        "+" to "constWidth",
        "," to "constHeight",
        "-W" to "constWidthW",
        "-H" to "constHeightW",
        "-" to "hasBg",
        "img" to "image",
        "oPr" to "optionProps",
        "sC" to "selColor",
        "sFC" to "selFontColor",
        "." to "bgColor",
        "/" to "bgOpacity",
        "0" to "horiAlignment",
        "1" to "verAlignment",
        "2" to "hasBorder",
        "3" to "borderWidth",
        "4" to "borderColor",
        "5" to "borderOpacity",
        "6" to "roundness",
        "7" to "border",
        ":" to "transition",
        ";" to "orientation",
        "<" to "bgObjectFit",
        "=" to "bgHeight",
        ">" to "bgWidth",
        "?" to "bgLeft",
        "@" to "bgTop",
        "A" to "horiContentAlignment",
        "B" to "verContentAlignment",
        "C" to "dOpen",
        "n" to "name",
        "E" to "parent",
        "F" to "autoDimension",
        "pr" to "props",
        "J" to "previewState",
        "K" to "pType",
        "L" to "gap",
        "M" to "arrowColor",
        "N" to "endData",
        "O" to "size",
        "P" to "color",
        "R" to "barColor",
        "S" to "barBgColor",
        "T" to "curCount",
        "U" to "maxCount",
        "V" to "dataSource",
        "W" to "description",
        "X" to "primaryColor",
        "Y" to "secondaryColor",
        "[" to "cta",
        "]" to "link",
        "^" to "showToast",
        "_" to "toastMessage",
        "`" to "copyText",
        "b" to "shareText",
        "c" to "heading",
        "d" to "button",
        "e" to "wc",
        "f" to "modal",
        "g" to "si",
        "h" to "spans",
        "i" to "customHtml",
        "j" to "hasSysClr",
        "k" to "sysClr",
        "l" to "subHeading",
        "hp" to "hasProgress",
        "pco" to "progressColorOn",
        "pcf" to "progressColorOff",
        "as" to "autoScroll",
        "asd" to "autoScrollDuration",
        "ho" to "hasLoop",
        "m" to "optionsStyle",
        "fc" to "fontColor",
        "p" to "fontSize",
        "r" to "lineHeight",
        "u" to "duration",
        "rl" to "rules",
        "ul" to "url",
        "ta" to "tag",
        "{" to "v",
        "|" to "bgOverlay",
        "}" to "overlayColor",
        "~" to "overlayOpacity",
        "ka" to "contentX",
        "kb" to "contentY",
        "kc" to "spotlightAutoDimension",
        "kd" to "spotlightArrowWidth",
        "ke" to "spotlightArrowHeight",
        "kf" to "coachColor",
        "kg" to "coachRadius",
        "kh" to "tooltipPosition",
        "ki" to "tooltipArrow",
        "kj" to "loop",
        "kk" to "hasCustomHtml",
        "km" to "objectFit",
        "kmw" to "objectFitW",
        "ko" to "gradient",
        "kp" to "hasGradientAnimation",
        "kq" to "hasShare",
        "kr" to "subTitle",
        "ks" to "shape",

        "dO" to "dismissOutside",
        "iTg" to "interactiveTarget",
        "dTg" to "dismissTarget",

        "kt" to "hasCTA",
        "ku" to "element",
        "kv" to "isPositionBased",
        "kw" to "component",

        "kx" to "spotlightArrowX",
        "ky" to "spotlightArrowY",
        "kz" to "alignment",

        "id" to "id",
        "ed" to "endDate",
        "lt" to "lineThickness",
        "lc" to "lineColor",
        "ls" to "lineStyle",
        "hl" to "hasLines",

        "ci" to "component_id",
        "x" to "x",
        "y" to "y",
        "xw" to "xw",
        "yw" to "yw",

        "rn" to "range",
        "ac" to "action",
        "ii" to "imageId",

        "vs" to "visibility",

        "th" to "thumbnailHeight",
        "tw" to "thumbnailWidth",
        "tr" to "thumbnailRoundness",
        "is" to "itemSpacing",
        "tcg" to "trayItemContentGap",

        "titp" to "titleFontSize",
        "krp" to "subTitleFontSize",

        "ev" to "event",
        "fp" to "fragmentPath",
        "cr" to "closeRoot",

        "cp" to "current_page",
        "oc" to "onClicks",

        "fns" to "functions",
        "fn" to "function",

        "vw" to "views",
        "ds" to "defaultState",
        "w" to "w",
        "rid" to "rid",
        "sh" to "show",
        "ref" to "ref",

        "pw" to "pw",
        "pw_1" to "pw_1",
        "pw_2" to "pw_2",
        "pw_3" to "pw_3",
        "pw_4" to "pw_4",

        "ptid" to "parent_task_id",
        "pvid" to "prev_task_id",
        "cv_cnd" to "comp_vars_cnd",
        "comp_cnd" to "completion_cnd",
        "last_editor" to "last_updated_by",
        "ev_trigger" to "event_trigger",
        "u_trigger" to "user_trigger",
        "freq" to "frequency",
        "tz" to "timezone",
        "st_cnt" to "sub_tasks_count",
        "roots" to "root",
        "ref_rw" to "referrer_rewards",
        "rw" to "rewards",
        "rw_dep" to "rewards_dep",
        "def_root" to "default_root",
        "vars" to "vars",
        "gvars" to "gvars",
        "min_qty" to "min_val",
        "max_qty" to "max_val",
        "it" to "items",
        "lb" to "label",
        "val" to "value",
        "sval" to "selectedValue",
        "sk" to "selectedKey",

        "shPB" to "show_pb",
    )

    /**
     * String codes for the value of an expanded "height" key, used only when the value is a
     * String; an unknown code such as "x" stays "x".
     */
    private val heightValues = hashMapOf(
        "hc" to "hugContent",
        "f" to "fullHeight",
        "fi" to "fixed"
    )

    /**
     * Same codes as heightValues, except that "f" gives "fullWidth" instead of "fullHeight".
     */
    private val widthValues = hashMapOf(
        "hc" to "hugContent",
        "f" to "fullWidth",
        "fi" to "fixed"
    )

    /**
     * Integer codes for "verAlignment" and "verContentAlignment" values; only values that are a
     * Kotlin Int are mapped, so a string "1" or a decimal stays unchanged.
     */
    private val verticalAlignValues = hashMapOf(
        1 to "center",
        2 to "top",
        3 to "bottom"
    )

    /**
     * Integer codes shared by "horiAlignment", "horiContentAlignment", "alignment" and
     * "tooltipArrow".
     */
    private val horizontalAlignValues = hashMapOf(
        1 to "center",
        2 to "left",
        3 to "right"
    )

    /**
     * Integer codes for "orientation"; any other Int, e.g. 3, is kept as the number.
     */
    private val orientationValues = hashMapOf(
        1 to "horizontal",
        2 to "vertical"
    )

    /**
     * Integer codes for "bgObjectFit" and "objectFit"; "objectFitW" is not in that list, so its
     * values are never mapped.
     */
    private val objectFitValues = hashMapOf(
        1 to "cover",
        2 to "contain",
        3 to "custom"
    )

    /**
     * Integer codes for "tooltipPosition"; 4 gives "right", and any number outside 1 to 4 stays as
     * it is.
     */
    private val tooltipPositionValues = hashMapOf(
        1 to "top",
        2 to "bottom",
        3 to "left",
        4 to "right"
    )


    /**
     * Recursively expands compressed JSON keys into full human-readable keys,
     * and coded values of some keys (sizes, alignments, fits) into their names.
     *
     * @param obj       The JSON node (JSONObject, JSONArray, or primitive).
     * @param parentKey The key of the parent node; under "fwi" keys are left unexpanded.
     * @return A new Any (JSONObject/JSONArray/primitive) with expanded key names.
     *
     * ### Example:
     * Input:
     * {
     *   "api": "placeholder/api",
     *   "s": [{"type": "text", "v": "text", "p": "14"}],
     *   "*": "hc",
     *   ")": "f"
     * }
     *
     * Output:
     * {
     *   "api": "placeholder/api",
     *   "sections": [{"type": "text", "text": "text", "fontSize": "14"}],
     *   "height": "hugContent",
     *   "width": "fullWidth"
     * }
     */
    fun expandNode(obj: Any, parentKey: String?): Any {

        // Objects and arrays are rebuilt; any other value, including strings, numbers, booleans
        // and JSONObject.NULL, is returned untouched.
        return when (obj) {

            is JSONObject -> {
                // Writes go to a fresh object, so the input tree is left unmodified.
                val newObj = JSONObject()
                obj.keys().forEach { key ->
                    val expandedKey = if (parentKey == "fwi") {
                        key
                    } else {
                        // For example "p" becomes "fontSize", while an unknown "zz" stays "zz".
                        keyExpansions[key] ?: key
                    }
                    val value = obj.get(key)

                    // The value mapping is chosen by the expanded key, so a raw key that is
                    // already "width" gets its value mapped too. Example: ")": "f" gives "width":
                    // "fullWidth", and "*": "f" gives "height": "fullHeight".
                    val finalValue = when (expandedKey) {
                        "height", "width" -> {
                            val values = if (expandedKey == "height") heightValues else widthValues
                            // A non-string size value, such as an object, is expanded recursively
                            // instead of being mapped.
                            if (value is String) {
                                values[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }
                        "horiAlignment", "horiContentAlignment", "alignment", "tooltipArrow" -> {
                            // Example: "0": 2 becomes "horiAlignment": "left", while "0": 9 keeps
                            // the 9.
                            if (value is Int) {
                                horizontalAlignValues[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }

                        "verAlignment", "verContentAlignment" -> {
                            if (value is Int) {
                                verticalAlignValues[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }

                        "bgObjectFit", "objectFit" -> {
                            if (value is Int) {
                                objectFitValues[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }

                        "orientation" -> {
                            if (value is Int) {
                                orientationValues[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }

                        "tooltipPosition" -> {
                            if (value is Int) {
                                tooltipPositionValues[value] ?: value
                            } else {
                                expandNode(value, expandedKey)
                            }
                        }

                        else -> expandNode(value, expandedKey)
                    }
                    // If two raw keys expand to the same name, such as "t" and "type", the one put
                    // last overwrites the other.
                    newObj.put(expandedKey, finalValue)
                }
                newObj
            }

            is JSONArray -> {
                // Array elements go through expandNode with the array's own parent key. Elements
                // of an array under "fwi" therefore also keep their raw keys. Value codes are not
                // mapped inside arrays: "width": ["f"] stays ["f"].
                val newArr = JSONArray()
                for (i in 0 until obj.length()) {
                    val value = obj.get(i)
                    newArr.put(expandNode(value, parentKey))
                }
                newArr
            }

            else -> obj // primitive
        }
    }

    /**
     * Entry point that starts with no parent key, so top-level keys are always expanded; for a
     * JSONObject input the result is a JSONObject.
     */
    fun expandObject(obj: JSONObject): Any = expandNode(obj, null)

    /**
     * Converts any [JSONObject] into a [JsonObject].
     */
    fun toGsonObject(any: JSONObject): JsonObject =
        JsonParser.parseString(any.toString()).asJsonObject


    /**
     * Merges [json2] into a copy of [json1]. "props" and "pr_" keys are merged entry by entry,
     * nested objects recursively. When [isBranching] is set, only a fixed set of keys is copied
     * and "id" is stored as the variant id together with [index] and a generated key.
     */
    fun mergeVariant(json2: JSONObject, json1: JSONObject, isBranching : Boolean = false, index: Int = 0) : JSONObject {
        // The base is copied through a string round trip so that json1 is never changed; nested
        // objects fetched from the copy can then be mutated freely.
        val returnJSon = JSONObject(json1.toString())
        // Keys present only in json1 stay in the copy as they are.
        json2.keys().forEach {

            val rule = json2.get(it)
            // "props" and keys starting with "pr_" are merged entry by entry instead of being
            // replaced as a whole.
            if (it == "props" || it.startsWith("pr_")) {
                // When the base lacks the key, the variant's whole value is taken as it is.
                if(returnJSon.has(it)){
                    // Both sides must hold objects under this key, or getJSONObject throws a
                    // JSONException and the merge stops.
                    val prop1 = returnJSon.getJSONObject(it)
                    val prop2 = json2.getJSONObject(it)
                    prop2.keys().forEach { prop2Key ->


                        val prop1Value = prop1.opt(prop2Key)
                        // Nested objects merge recursively with default arguments, as a plain
                        // non-branching merge; any other value from json2 overwrites. Example:
                        // base {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives
                        // {"a":{"x":1,"y":3}}.
                        val finalValue = if(prop1Value is JSONObject && prop2.get(prop2Key) is JSONObject){
                            val prop2Value = prop2.getJSONObject(prop2Key)
                            mergeVariant(prop2Value, prop1Value)
                        }else{
                            prop2.get(prop2Key)
                        }

                        // prop1 belongs to returnJSon, so this put updates the result in place.
                        prop1.put(prop2Key, finalValue)
                    }

                }else{
                    returnJSon.put(it, rule)
                }
            } else {
                // In branching mode only the listed keys overwrite the base, and other variant
                // keys are dropped, so the base keeps its own values for them.
                if(isBranching) {
                    when (it) {
                        "name", "ui_trigger", "app_component_ids", "api", "vars", "type" -> {
                            returnJSon.put(it, rule)
                        }

                        "id" -> {
                            // The variant's id is stored as "variant_id" and the base "id" stays
                            // unchanged; a fresh "ikey" is generated on every call.
                            returnJSon.put("variant_id", rule)
                            returnJSon.put("variant_index", index)
                            returnJSon.put("ikey", IdGenerator.generate())
                        }

                        else -> {

                        }
                    }
                }else{
                    // Plain mode: any key other than "props"/"pr_" from json2 replaces the base
                    // value outright.
                    returnJSon.put(it, rule)
                }
            }
        }
        // Logs a fixed marker once per call, and again for each nested recursive merge.
        Logger.log("variant Key", "end")

        return returnJSon
    }
}
