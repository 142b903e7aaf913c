/*
 * Loads one survey image into a RoundedImageView for a MoodboardWidget host, choosing Glide for
 * GIF URLs, logging SVG URLs without drawing them, and using Picasso for the rest. The URL is
 * first passed through ImageCacheManager, and the result, a File or a String, is what actually
 * gets loaded. All view work runs in a coroutine on the main dispatcher. A bordered Image keeps
 * Picasso's natural size, while any other Image is resized to width by height, and each Picasso
 * call hands its outcome to SurveyImageCallback.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.RoundedImageView
import com.zenmevan.nudgecorev2.experiences.survey.model.Image
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

internal class SurveyImageTargetLoader(
    private val imageUrl: String,
    private val target: RoundedImageView,
    private val host: MoodboardWidget,
    private val width: Int,
    private val height: Int,
    private val image: Image?
) {

    suspend fun load() {
        // A new cache object is built on every call, and resolveImagePath runs on the caller's
        // dispatcher; only the work inside launch below moves to the main thread.
        val cache = ImageCacheManager(NudgeSessionData.context!!)
        val imageUriOrUrl = cache.resolveImagePath(imageUrl)

        CoroutineScope(Dispatchers.Main).launch {
            try {
                when {
                    imageUrl.contains(".gif", ignoreCase = true) -> {
                        Logger.log("ImageUrl GIF", imageUrl)
                        target.scaleType = ImageView.ScaleType.FIT_XY

                        // Glide.load accepts any model, so the File or String from the cache goes
                        // in unchecked; dontTransform skips cropping, so the FIT_XY set above
                        // stretches the frames to the view.
                        Glide.with(host.context)
                            .asGif()
                            .load(imageUriOrUrl)
                            .override(width, height)
                            .dontTransform()
                            .into(target)
                    }
                    // endsWith needs the extension to come last, so b.svg?v=1 fails this test and
                    // falls through to Picasso.
                    imageUrl.endsWith(".svg", ignoreCase = true) -> {
                        // SVG images are only logged, not rendered
                        Logger.log("ImageUrl subtask SVG", imageUrl)
                    }
                    else -> {
                        // A null image counts as having no border and takes the resize branch.
                        if (image?.hasBorder == true) {
                            // Only File and String results start a request; null or any other type
                            // leaves the view unchanged, with no log entry.
                            when (imageUriOrUrl) {
                                is File -> Picasso.get().load(Uri.fromFile(imageUriOrUrl)).networkPolicy(NetworkPolicy.NO_CACHE).into(target, SurveyImageCallback(imageUrl, target))
                                is String -> Picasso.get().load(imageUriOrUrl).networkPolicy(NetworkPolicy.NO_CACHE).into(target, SurveyImageCallback(imageUrl, target))
                            }
                        } else {
                            Logger.log("ImageUrl subtask", imageUrl)
                            when (imageUriOrUrl) {
                                is File -> Picasso.get().load(Uri.fromFile(imageUriOrUrl)).networkPolicy(NetworkPolicy.NO_CACHE).resize(width, height).into(target, SurveyImageCallback(imageUrl, width, height, target))
                                is String -> Picasso.get().load(imageUriOrUrl).networkPolicy(NetworkPolicy.NO_CACHE).resize(width, height).into(target, SurveyImageCallback(imageUrl, width, height, target))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Download and decode failures arrive later through SurveyImageCallback or Glide;
                // this catch sees only errors thrown while the request is being built.
                Logger.log("Error", e.toString())
            }

        }

    }
}
