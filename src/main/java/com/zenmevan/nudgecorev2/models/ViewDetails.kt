/*
 * Mutable view record with integer x, y, width and height; no field accepts null.
 */
package com.zenmevan.nudgecorev2.models

data class ViewDetails(
    var componentId: String,
    var name: String,
    var x: Int,
    var y: Int,
    var width: Int,
    var height: Int,
    var properties: viewProperty
)
