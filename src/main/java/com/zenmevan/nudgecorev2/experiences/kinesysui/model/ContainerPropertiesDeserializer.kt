/*
 * Builds a ContainerProperties from one JSON object. It looks up each expected key by name and
 * uses a fixed default when the key is absent. Keys in the object that this code does not name are
 * ignored. The nested margin, padding and border values are passed back to the Gson
 * deserialization context, so however Gson is set up for those types decides how they are read.
 * Scalar values go through Gson's asString, asInt and asBoolean accessors, so a key whose value
 * has the wrong shape makes the whole call throw instead of falling back to its default.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/**
 * Has no fields and keeps no state between calls, so one instance can serve every
 * ContainerProperties that the Gson instance holding it reads.
 */
class ContainerPropertiesDeserializer : JsonDeserializer<ContainerProperties> {
    /**
     * Builds the result in a single constructor call and never consults typeOfT. Kotlin evaluates
     * the arguments in the order written, so keys are read top to bottom. A bad value, such as a
     * malformed margin or a non-array items, throws before any later key is read, and no partial
     * object is returned. For example, {"orientation": "horizontal", "fontSize": 20} yields
     * orientation horizontal and fontSize 20. In that case width and height come back hugContent,
     * visibility and modal true, maxCount "100" and roundness 0.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): ContainerProperties {
        // asJsonObject throws IllegalStateException when the input is an array, a primitive or
        // JSON null, so only a JSON object gets past this line. Every later lookup reads from this
        // object and never changes it.
        val jsonObject = json.asJsonObject

        // The ?: defaults cover only absent keys. An explicit JSON null arrives as JsonNull, and
        // asString, asInt or asBoolean on it throws. asString also accepts numbers, so "curCount":
        // 5 becomes "5". asBoolean on a string parses it, so "yes" becomes false. asInt on a
        // fractional number truncates, so 2.9 gives 2. Missing margin, padding and border are
        // deserialized from an empty object rather than left null. autoScrollDuration, dataSource,
        // spans and rid have no default and stay null when absent. items keeps the raw JSON
        // element.
        return ContainerProperties(
            orientation = jsonObject.get("orientation")?.asString ?: "vertical",
            margin = context.deserialize(
                jsonObject.get("margin") ?: JsonObject(),
                margin::class.java
            ),
            padding = context.deserialize(
                jsonObject.get("padding") ?: JsonObject(),
                padding::class.java
            ),
            closeRoot = jsonObject.get("closeRoot")?.asBoolean ?: false,
            width = jsonObject.get("width")?.asString ?: "hugContent",
            height = jsonObject.get("height")?.asString ?: "hugContent",
            curCount = jsonObject.get("curCount")?.asString ?: "0",
            maxCount = jsonObject.get("maxCount")?.asString ?: "100",
            barBgColor = jsonObject.get("barBgColor")?.asString ?: "#ffffff",
            barColor = jsonObject.get("barColor")?.asString ?: "#000000",
            hasBg = jsonObject.get("hasBg")?.asBoolean ?: false,
            asset = jsonObject.get("asset")?.asString ?: "",
            bgColor = jsonObject.get("bgColor")?.asString ?: "#ffffff",
            bgOpacity = jsonObject.get("bgOpacity")?.asInt ?: 100,
            customHtml = jsonObject.get("customHtml")?.asString ?: "<div></div>",
            bgObjectFit = jsonObject.get("bgObjectFit")?.asString ?: "cover",
            horiAlignment = jsonObject.get("horiAlignment")?.asString ?: "left",
            verAlignment = jsonObject.get("verAlignment")?.asString ?: "top",
            horiContentAlignment = jsonObject.get("horiContentAlignment")?.asString ?: "left",
            verContentAlignment = jsonObject.get("verContentAlignment")?.asString ?: "top",
            hasBorder = jsonObject.get("hasBorder")?.asBoolean ?: false,
            visibility = jsonObject.get("visibility")?.asBoolean ?: true,
            dataSource = jsonObject.get("dataSource")?.asString,
            borderColor = jsonObject.get("borderColor")?.asString ?: "#000000",
            spans = jsonObject.get("spans")?.asInt,
            borderOpacity = jsonObject.get("borderOpacity")?.asInt ?: 100,
            roundness = jsonObject.get("roundness")?.asInt ?: 0,
            border = context.deserialize(
                jsonObject.get("border") ?: JsonObject(),
                Border::class.java
            ),
            sIndex = jsonObject.get("sIndex")?.asInt ?: 0,
            hasAction = jsonObject.get("hasAction")?.asBoolean ?: false,
            clickType = jsonObject.get("clickType")?.asString ?: "",
            target = jsonObject.get("target")?.asString ?: "",
            hasTransition = jsonObject.get("hasTransition")?.asBoolean ?: false,
            transition = jsonObject.get("transition")?.asInt ?: 0,
            constHeight = jsonObject.get("constHeight")?.asInt ?: 10,
            constWidth = jsonObject.get("constWidth")?.asInt ?: 10,
            autoScroll = jsonObject.get("autoScroll")?.asBoolean ?: false,
            autoScrollDuration = jsonObject.get("autoScrollDuration")?.asInt,
            hasProgress = jsonObject.get("hasProgress")?.asBoolean ?: false,
            progressColorOn = jsonObject.get("progressColorOn")?.asString ?: "#000000",
            progressColorOff = jsonObject.get("progressColorOff")?.asString ?: "#000000",
            hasLoop = jsonObject.get("hasLoop")?.asBoolean ?: false,
            items = jsonObject.get("items")?.asJsonArray ?: JsonArray(),
            selectedValue = jsonObject.get("selectedValue")?.asString ?: "",
            selectedKey = jsonObject.get("selectedKey")?.asString ?: "",
            ff = jsonObject.get("ff")?.asString ?: "defaultFont",
            sAsset = jsonObject.get("sAsset")?.asString ?: "",
            modal = jsonObject.get("modal")?.asBoolean ?: true,
            rid = jsonObject.get("rid")?.asString,
            lineColor = jsonObject.get("lineColor")?.asString ?: "#000000",
            lineStyle = jsonObject.get("lineStyle")?.asString ?: "solid",
            lineThickness = jsonObject.get("lineThickness")?.asInt ?: 0,
            gap = jsonObject.get("gap")?.asInt ?: 0,
            hasLines = jsonObject.get("hasLines")?.asBoolean ?: false,
            fontSize = jsonObject.get("fontSize")?.asInt ?: 16,
            lineHeight = jsonObject.get("lineHeight")?.asInt ?: 0,
            fontColor = jsonObject.get("fontColor")?.asString ?: "#000000",
            alignment = jsonObject.get("alignment")?.asString ?: "left",
            fv = jsonObject.get("fv")?.asString ?: "defaultVersion",
        )
    }
}
