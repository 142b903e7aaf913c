/*
 * A Glide transformation whose equals, hashCode and cache key all depend on radius alone.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.graphics.Bitmap
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.TransformationUtils
import java.security.MessageDigest

/**
 * Glide transformation that rounds the corners of each frame (GIFs included) by radius.
 */
class GifRoundTransform(private val radius: Int) : BitmapTransformation() {

    /**
     * TransformationUtils.roundedCorners rounds the corners using the pool. For example, radius 12
     * gives 12-pixel corners.
     */
    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap =
        TransformationUtils.roundedCorners(pool, toTransform, radius)

    /**
     * The radius is part of the disk cache key, so images with radius 8 and radius 12 are cached
     * separately. Radius 12 hashes the text GifRoundTransform(12).
     */
    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update("GifRoundTransform($radius)".toByteArray())
    }

    /**
     * Two instances with the same radius count as equal, which keeps Glide's memory-cache lookups
     * consistent with the disk key.
     */
    override fun equals(other: Any?): Boolean = other is GifRoundTransform && other.radius == radius

    /**
     * Equal radii give equal hashes, as equals requires.
     */
    override fun hashCode(): Int = "GifRoundTransform".hashCode() + radius
}
