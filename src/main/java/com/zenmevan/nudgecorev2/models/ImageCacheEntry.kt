/*
 * Room entity for the image_cache table that maps a remote url, the primary key, to a local file
 * path and a last-used time.
 */
package com.zenmevan.nudgecorev2.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.zenmevan.nudgecorev2.core.StringBuilderUtils

@Entity(tableName = "image_cache")
data class ImageCacheEntry(
    @PrimaryKey val url: String,
    val localPath: String,
    val lastUsed: Long
) {

    /**
     * The hash covers all three columns, so two entries for one url with different lastUsed values
     * hash and compare as different objects, even though Room treats them as the same row.
     */
    override fun hashCode(): Int {
        var result = url.hashCode()
        result = 31 * result + localPath.hashCode()
        result = 31 * result + lastUsed.hashCode()
        return result
    }

    override fun toString(): String {
        return StringBuilderUtils.createBuilder("ImageCacheEntry(").apply {
            append("url=").append(url).append(", ")
            append("localPath=").append(localPath).append(", ")
            append("lastUsed=").append(lastUsed)
            append(")")
        }.toString()
    }
}
