/*
 * Holds an image component's id and properties, with its type code defaulting to 2; every field is
 * reassignable.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.model

data class ImageComponent(
    var type: Int = 2,
    var id: String,
    var props: ImageProperties
)
