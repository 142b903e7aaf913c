/*
 * Turns one Gson JSON object into an ImageProperties by reading each key by hand and giving every
 * absent key a fixed default, such as an empty string, false, 0, or black at opacity 100 for the
 * border. Plain values are read straight off the tree. Padding, margin and border are handed back
 * to the Gson context, so whichever adapter Gson holds for those types builds them.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

class ImagePropertiesDeserializer : JsonDeserializer<ImageProperties> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ImageProperties {
        // Throws IllegalStateException when the element is not a JSON object, for example an array
        // or a bare string, so no partial ImageProperties is ever built.
        val jsonObject = json.asJsonObject

        // Each ?: catches only a missing key, because get then returns Kotlin null; a key present
        // with JSON null yields JsonNull, whose asString, asInt or asBoolean throws instead of
        // falling back.
        val asset                   = jsonObject.get("asset")?.asString ?: ""
        val shareText               = jsonObject.get("shareText")?.asString ?: ""
        val autoDimensionValue      = jsonObject.get("autoDimension")?.asBoolean ?: false
        // asInt reads JSON numbers and numeric strings, so 12, 12.9 and "12" all give 12, while
        // "12.9" or any other non-integer string throws NumberFormatException.
        val heightValue             = jsonObject.get("height")?.asInt ?: 0
        val widthValue              = jsonObject.get("width")?.asInt ?: 0
        // asBoolean on a string primitive compares it to "true" ignoring case, so a value like
        // "yes" becomes false without any error.
        val showToastValue          = jsonObject.get("showToast")?.asBoolean ?: false
        val elevationValue          = jsonObject.get("elevation")?.asInt ?: 0
        val toastMessageValue       = jsonObject.get("toastMessage")?.asString ?: ""
        val copyTextValue           = jsonObject.get("copyText")?.asString ?: ""
        // An empty object stands in for a missing padding or margin so the context still returns a
        // value; an explicit JSON null is not replaced, since get returns JsonNull for it.
        val paddingValue            = context.deserialize<padding>(jsonObject.get("padding") ?: JsonObject(), padding::class.java)
        val marginValue             = context.deserialize<margin>(jsonObject.get("margin") ?: JsonObject(), margin::class.java)
        val hasBorderValue          = jsonObject.get("hasBorder")?.asBoolean ?: false
        val borderColorValue        = jsonObject.get("borderColor")?.asString ?: "#000000"
        val borderOpacityValue      = jsonObject.get("borderOpacity")?.asInt ?: 100
        val closeRootValue          = jsonObject.get("closeRoot")?.asBoolean ?: false
        val roundNessValue          = jsonObject.get("roundness")?.asInt ?: 0

        // Deserialize the border object
        val border = context.deserialize<Border>(
            jsonObject.get("border") ?: JsonObject(), // Fall back to empty JSON object if "border" key is missing
            Border::class.java
        )
        // The hasAction and hasTransition keys land in variables with other names and are mapped
        // back to the hasAction and hasTransition parameters in the constructor call below.
        val actionValue             = jsonObject.get("hasAction")?.asBoolean ?: false
        val transitionAnimationValue = jsonObject.get("hasTransition")?.asBoolean ?: false
        // visibility is the only boolean here that defaults to true, so a missing key leaves it
        // on.
        val visibilityValue         = jsonObject.get("visibility")?.asBoolean ?: true
        val transitionValue         = jsonObject.get("transition")?.asInt ?: 0
        val imageId                 = jsonObject.get("imageId")?.asString ?: ""

        // Deserialize the alignment properties
        val horiAlignmentValue      = jsonObject.get("horiAlignment")?.asString ?: "left" // Default to "left" if missing
        val verAlignmentValue       = jsonObject.get("verAlignment")?.asString ?: "top"    // Default to "top" if missing

        return ImageProperties(
            asset                       = asset,
            autoDimension               = autoDimensionValue,
            shareText                   = shareText,
            height                      = heightValue,
            width                       = widthValue,
            showToast                   = showToastValue,
            toastMessage                = toastMessageValue,
            copyText                    = copyTextValue,
            padding                     = paddingValue,
            margin                      = marginValue,
            elevation                   = elevationValue,
            hasBorder                   = hasBorderValue,
            borderColor                 = borderColorValue,
            borderOpacity               = borderOpacityValue,
            closeRoot                   = closeRootValue,
            roundness                   = roundNessValue,
            border                      = border,
            hasAction                   = actionValue,
            hasTransition               = transitionAnimationValue,
            visibility                  = visibilityValue,
            transition                  = transitionValue,
            imageId                     = imageId,
            horiAlignment               = horiAlignmentValue,
            verAlignment                = verAlignmentValue
        )
    }
}
