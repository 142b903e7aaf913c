/*
 * Immutable pair of a campaign id and its details text, whose toString prints both fields as
 * name=value inside Campaign(...).
 */
package com.zenmevan.nudgecorev2.models

import com.zenmevan.nudgecorev2.core.StringBuilderUtils

data class Campaign(val id: String, val details: String) {

    override fun toString(): String {
        return StringBuilderUtils.createBuilder("Campaign(").apply {
            append("id=").append(id).append(", ")
            append("details=").append(details)
            append(")")
        }.toString()
    }
}
