/*
 * Builds a TimerProps from a Gson JSON object by reading each key by name and falling back to a
 * fixed default when the key is absent. The nested border, margin and padding objects are handed
 * back to the Gson deserialization context, which builds the matching field types.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

/**
 * A missing bgOpacity becomes 100, as in the constructor. Missing clickType and target become
 * empty strings, not null.
 */
class TimerPropsDeserializer : JsonDeserializer<TimerProps> {
    /**
     * Example: {"bgOpacity": 50, "text": "Hi"} gives bgOpacity 50 and text "Hi", and every other
     * field takes its fallback; closeRoot is never null on this path.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TimerProps {
        // Gson throws IllegalStateException here if the element is not a JSON object, so the input
        // must be an object.
        val jsonObject = json.asJsonObject

        // An absent border, margin or padding key is passed on as an empty JsonObject, so the
        // context still builds those nested values instead of leaving them unset.
        return TimerProps(
            autoLink = jsonObject["autoLink"]?.asBoolean ?: false,
            bgColor = jsonObject["bgColor"]?.asString ?: "#ffffff",
            bgOpacity = jsonObject["bgOpacity"]?.asInt ?: 100,
            border = context.deserialize(jsonObject["border"] ?: JsonObject(), Border::class.java),
            closeRoot = jsonObject["closeRoot"]?.asBoolean ?: false,
            borderColor = jsonObject["borderColor"]?.asString ?: "#000000",
            borderOpacity = jsonObject["borderOpacity"]?.asInt ?: 100,

            clickType = jsonObject["clickType"]?.asString ?: "",
            color = jsonObject["color"]?.asString ?: "#000000",
            endDate = jsonObject["endDate"]?.asString ?: "",
            hasAction = jsonObject["hasAction"]?.asBoolean ?: false,
            hasBg = jsonObject["hasBg"]?.asBoolean ?: false,
            hasBorder = jsonObject["hasBorder"]?.asBoolean ?: false,
            hasTransition = jsonObject["hasTransition"]?.asBoolean ?: false,
            horiAlignment = jsonObject["horiAlignment"]?.asString ?: "left",
            margin = context.deserialize(jsonObject["margin"] ?: JsonObject(), margin::class.java),
            padding = context.deserialize(jsonObject["padding"] ?: JsonObject(), padding::class.java),
            size = jsonObject["size"]?.asString ?: "medium",
            style = jsonObject["style"]?.asString ?: "solid",
            target = jsonObject["target"]?.asString ?: "",
            text = jsonObject["text"]?.asString ?: "",
            transition = jsonObject["transition"]?.asInt ?: 0,
            verAlignment = jsonObject["verAlignment"]?.asString ?: "top",

            )
    }
}
