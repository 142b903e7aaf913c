/*
 * Puts one survey image into a plain ImageView owned by a ThumbsRatingView, using Glide for GIF
 * URLs, only a log line for SVG URLs, and Picasso for everything else. load() resolves the URL via
 * ImageCacheManager, then launches on the main dispatcher, because both libraries must attach to
 * the view there. Picasso requests skip the HTTP disk cache and report back to
 * SurveyImageCallback. Whether they are also resized to width by height depends on the Image's
 * hasBorder flag.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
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

internal class SurveyImageViewLoader(
    private val imageUrl: String,
    private val imageView: ImageView,
    private val host: ThumbsRatingView,
    private val width: Int,
    private val height: Int,
    private val image: Image?
) {

    suspend fun load() {
        // Needs NudgeSessionData.context set before load(); a null throws outside the try and is
        // not logged.
        val cache = ImageCacheManager(NudgeSessionData.context!!)
        val imageUriOrUrl = cache.resolveImagePath(imageUrl)

        // load() does not wait for the image; it returns once this job is queued on the main
        // thread.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                when {
                    // The GIF test wins over the SVG test, so x.gif.svg is treated as a GIF;
                    // contains also matches a.gif?size=1.
                    imageUrl.contains(".gif", ignoreCase = true) -> {
                        Logger.log("ImageUrl GIF", imageUrl)
                        imageView.scaleType = ImageView.ScaleType.FIT_XY

                        Glide.with(host.context)
                            .asGif()
                            .load(imageUriOrUrl)
                            .override(width, height)
                            .dontTransform()
                            .into(imageView)
                    }
                    // Nothing is drawn for SVGs, so the view keeps whatever it showed before.
                    imageUrl.endsWith(".svg", ignoreCase = true) -> {
                        // SVG images are only logged, not rendered
                        Logger.log("ImageUrl subtask SVG", imageUrl)
                    }
                    else -> {
                        // Bordered images load at Picasso's natural size, and the callback
                        // receives no dimensions; a null image is treated as unbordered.
                        if (image?.hasBorder == true) {
                            when (imageUriOrUrl) {
                                is File -> Picasso.get().load(Uri.fromFile(imageUriOrUrl)).networkPolicy(NetworkPolicy.NO_CACHE).into(imageView, SurveyImageCallback(imageUrl, imageView))
                                is String -> Picasso.get().load(imageUriOrUrl).networkPolicy(NetworkPolicy.NO_CACHE).into(imageView, SurveyImageCallback(imageUrl, imageView))
                            }
                        } else {
                            Logger.log("ImageUrl subtask", imageUrl)
                            // Width and height both 0 make Picasso's resize throw
                            // IllegalArgumentException, which ends up in the catch below.
                            when (imageUriOrUrl) {
                                is File -> Picasso.get().load(Uri.fromFile(imageUriOrUrl)).networkPolicy(NetworkPolicy.NO_CACHE).resize(width, height).into(imageView, SurveyImageCallback(imageUrl, width, height, imageView))
                                is String -> Picasso.get().load(imageUriOrUrl).networkPolicy(NetworkPolicy.NO_CACHE).resize(width, height).into(imageView, SurveyImageCallback(imageUrl, width, height, imageView))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Only synchronous setup errors land here; load failures are reported
                // asynchronously to the callback.
                Logger.log("Error", e.toString())
            }

        }

    }
}
