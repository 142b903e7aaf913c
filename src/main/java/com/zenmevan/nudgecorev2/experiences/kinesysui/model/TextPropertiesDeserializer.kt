/*
 * Builds TextProperties from a JSON object key by key, giving each absent key its own default.
 * Nested margin, padding and border go through the Gson context. Unlike the image deserializer in
 * the same package, height and width are read as strings defaulting to hugContent, and numeric
 * sizes are carried separately in constHeight and constWidth.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

/**
 * Builds TextProperties from a Gson tree. Absent keys take defaults, but explicit JSON nulls reach
 * asString or asInt and throw.
 */
class TextPropertiesDeserializer : JsonDeserializer<TextProperties> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TextProperties {
        // A non-object element such as an array or a bare string makes asJsonObject throw
        // IllegalStateException before any field is read.
        val jsonObject = json.asJsonObject

        // Decode the JSON object into TextProperties fields
        val text = jsonObject.get("text")?.asString ?: ""
        val fontColor = jsonObject.get("fontColor")?.asString ?: "#000000"
        // fontSize falls back to 16 but lineHeight to 0. asInt turns a JSON number 14.5 into 14
        // and the string "14" into 14, but throws NumberFormatException on the string "14.5".
        val fontSize = jsonObject.get("fontSize")?.asInt ?: 16
        val lineHeight = jsonObject.get("lineHeight")?.asInt ?: 0
        val closeRoot = jsonObject.get("closeRoot")?.asBoolean ?: false
        val alignment = jsonObject.get("alignment")?.asString ?: "left"

        // Handle nested margin and padding objects
        val margin = context.deserialize<margin>(jsonObject.get("margin") ?: JsonObject(), margin::class.java)
        val padding = context.deserialize<padding>(jsonObject.get("padding") ?: JsonObject(), padding::class.java)

        // Decode optional fields
        val autoLink = jsonObject.get("autoLink")?.asBoolean ?: false
        // The short keys ff and fv are read into fontFamily and fontVariant, then passed back
        // under the ff and fv parameter names.
        val fontFamily = jsonObject.get("ff")?.asString ?: "defaultFont"
        val fontVariant = jsonObject.get("fv")?.asString ?: "defaultVersion"
        // height and width stay strings here; a plain JSON number like 120 is still accepted,
        // because asString on a numeric primitive returns its text "120".
        val height = jsonObject.get("height")?.asString ?: "hugContent"
        val width = jsonObject.get("width")?.asString ?: "hugContent"
        val hasBg = jsonObject.get("hasBg")?.asBoolean ?: false
        // visibility is the only boolean in this method that defaults to true; every other flag
        // defaults to false.
        val visibility = jsonObject.get("visibility")?.asBoolean ?: true
        val asset = jsonObject.get("asset")?.asString ?: ""
        // Background defaults to white at opacity 100, with hasBg false.
        val bgColor = jsonObject.get("bgColor")?.asString ?: "#ffffff"
        val bgOpacity = jsonObject.get("bgOpacity")?.asInt ?: 100
        val hasBorder = jsonObject.get("hasBorder")?.asBoolean ?: false
        val borderColor = jsonObject.get("borderColor")?.asString ?: "#000000"
        val borderOpacity = jsonObject.get("borderOpacity")?.asInt ?: 100
        // A missing constHeight or constWidth gives 0, the same default as roundness, gap and
        // transition.
        val constHeight = jsonObject.get("constHeight")?.asInt ?: 0
        val constWidth = jsonObject.get("constWidth")?.asInt ?: 0
        val roundNess = jsonObject.get("roundness")?.asInt ?: 0

        // Deserialize the border object
        val border = context.deserialize<Border>(
            jsonObject.get("border") ?: JsonObject(), // Fall back to empty JSON object if "border" key is missing
            Border::class.java
        )

        val target = jsonObject.get("target")?.asString ?: ""
        // The hasTransition key is read into transitionAnimation and passed back as hasTransition
        // in the constructor call.
        val transitionAnimation = jsonObject.get("hasTransition")?.asBoolean ?: false
        val transition = jsonObject.get("transition")?.asInt ?: 0

        // Decode fields for alignment
        val horiAlignment = jsonObject.get("horiAlignment")?.asString ?: "left" // Default: "left"
        val verAlignment = jsonObject.get("verAlignment")?.asString ?: "top" // Default: "top"

        // Decode toggle properties
        val toggleButtonOnColor = jsonObject.get("toggleButtonOnColor")?.asString ?: "#00FF00" // Default: green
        val toggleButtonOffColor = jsonObject.get("toggleButtonOffColor")?.asString ?: "#FF0000" // Default: red
        val toggleBgOnColor = jsonObject.get("toggleBgOnColor")?.asString ?: "#00FF00" // Default: green
        val toggleBgOffColor = jsonObject.get("toggleBgOffColor")?.asString ?: "#FF0000" // Default: red

        // gap and arrowColor are read with the same absent-key rule as the rest: a missing key
        // gives 0 or black, but JSON null throws.
        val gap = jsonObject.get("gap")?.asInt ?: 0
        val arrowColor = jsonObject.get("arrowColor")?.asString ?: "#000000"

        // asBoolean compares a string value to "true" ignoring case, so "yes" or "1" quietly
        // yields false.
        val isRequired = jsonObject.get("isRequired")?.asBoolean ?: false
        // inputType is the only integer here defaulting to 1; the others default to 0, 16 or 100.
        val inputType = jsonObject.get("inputType")?.asInt ?: 1

        // Construct and return the TextProperties object
        return TextProperties(
            text = text,
            fontColor = fontColor,
            fontSize = fontSize,
            lineHeight = lineHeight,
            closeRoot = closeRoot,
            alignment = alignment,
            margin = margin,
            padding = padding,
            autoLink = autoLink,
            ff = fontFamily,
            fv = fontVariant,
            height = height,
            width = width,
            hasBg = hasBg,
            visibility = visibility,
            asset = asset,
            bgColor = bgColor,
            bgOpacity = bgOpacity,
            hasBorder = hasBorder,
            borderColor = borderColor,
            borderOpacity = borderOpacity,
            constHeight = constHeight,
            constWidth = constWidth,
            roundness = roundNess,
            border = border,
            target = target,
            hasTransition = transitionAnimation,
            transition = transition,
            horiAlignment = horiAlignment,
            verAlignment = verAlignment,
            // Map the toggle properties
            toggleButtonOnColor = toggleButtonOnColor,
            toggleButtonOffColor = toggleButtonOffColor,
            toggleBgOnColor = toggleBgOnColor,
            toggleBgOffColor = toggleBgOffColor,
            gap = gap,
            arrowColor = arrowColor,
            isRequired = isRequired,
            inputType = inputType
        )
    }
}
