/*
 * Groups a data source, optional method or index, name and regex string.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.utils

data class ParsedData(
    val dataSource: String,
    val methodOrIndex: String?,
    var variableName: String,
    var regexString: String
)
