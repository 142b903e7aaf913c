/*
 * Loads a story slide image. loadMedia resolves the asset URL to a cached local path within the
 * calling coroutine, then switches to the main thread. There it hands the result to Glide, unless
 * the activity has been destroyed in the meantime.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMedia(activity: StoryActivity, assetUrl: String) {
    val ctx = NudgeSessionData.context!!

    val localPath = ImageCacheManager(ctx).resolveImagePath(assetUrl)
    Logger.log("LocalPath", localPath.toString())

    withContext(Dispatchers.Main) {
        // Glide refuses to load into a destroyed activity, so this check stops a late load from
        // throwing.
        if (!activity.isDestroyed) showLoadedMedia(activity, localPath, assetUrl)
    }
}

/**
 * Shows the cached file in the slide's image view; when it fails to load, assetUrl is fetched.
 */
internal fun showLoadedMedia(activity: StoryActivity, localPath: Any, assetUrl: String) {
    Glide.with(activity)
        .load(localPath)
        .error(Glide.with(activity).load(assetUrl))
        .into(activity.binding.imageSlide)
}
