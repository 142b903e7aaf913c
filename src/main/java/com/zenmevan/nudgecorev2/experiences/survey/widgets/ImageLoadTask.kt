/*
 * Loads one survey image into a RoundedImageView after ImageCacheManager turns the URL into either
 * a local File or a String. GIF URLs go to Glide. Other non-SVG URLs go to Picasso with a
 * SurveyImageCallback attached. All loading is posted to a main-thread coroutine, so run returns
 * once the path is resolved and does not wait for the image.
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
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImageLoadTask(
    private val imageUrl: String,
    private val target: RoundedImageView,
    private val host: RatingView2,
    private val width: Int,
    private val height: Int,
    private val image: Image?
) {
    suspend fun run() {
        // This runs before the coroutine and outside the try, so a null NudgeSessionData.context
        // throws from run itself instead of being logged.
        val getImagePath = ImageCacheManager(NudgeSessionData.context!!);
        val targetF =  getImagePath.resolveImagePath(imageUrl);

        // Dispatchers.Main is used because the loaders and view setters need the main thread. The
        // catch below covers only errors raised while the requests are built and started, not
        // later load failures.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                when {
                    // This uses contains and is checked before the SVG case, so a URL with .gif
                    // anywhere in it, even in a query string, takes this branch.
                    imageUrl.contains(".gif", ignoreCase = true) -> {
                        Logger.log("ImageUrl GIF", imageUrl)
                        // override fixes the decode size to width by height, and dontTransform
                        // skips Glide's own transforms, so FIT_XY decides how the frame fills the
                        // view.
                        target.scaleType = ImageView.ScaleType.FIT_XY
                        Glide.with(host.context)
                            .asGif()
                            .load(targetF)
                            .override(width, height)
                            .dontTransform()
                            .into(target)
                    }

                    imageUrl.endsWith(".svg", ignoreCase = true) -> {
                        Logger.log("ImageUrl subtask SVG", imageUrl)
                    }

                    else -> {
                        // Bordered images keep their natural size and use the two-argument
                        // callback. Unbordered ones, including a null image, are resized to width
                        // by height and pass those sizes to the callback. A File loads through a
                        // file Uri and a String loads as given. NO_CACHE stops Picasso from
                        // reading its disk cache.
                        if (image?.hasBorder == true) {
                            when (targetF) {
                                is File -> {
                                    val picassoTarget = SurveyImageCallback(imageUrl, target)
                                    Picasso.get()
                                        .load(Uri.fromFile(targetF))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(target, picassoTarget)
                                }

                                is String -> {
                                    val picassoTarget = SurveyImageCallback(imageUrl, target)
                                    Picasso.get()
                                        .load(targetF)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .into(target, picassoTarget)
                                }
                            }

                        } else {
                            Logger.log("ImageUrl subtask", imageUrl)
                            when (targetF) {
                                is File -> {
                                    val picassoTarget = SurveyImageCallback(
                                        imageUrl,
                                        width,
                                        height,
                                        target
                                    )
                                    Picasso.get()
                                        .load(Uri.fromFile(targetF))
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target, picassoTarget)
                                }

                                is String -> {
                                    val picassoTarget =
                                        SurveyImageCallback(imageUrl, width, height, target)
                                    Picasso.get()
                                        .load(targetF)
                                        .networkPolicy(NetworkPolicy.NO_CACHE)
                                        .resize(width, height)
                                        .into(target, picassoTarget)
                                }
                            }
                        }
                    }
                }
            }catch (e:Exception){
                Logger.log("Error", e.toString())
            }
        }
    }
}
