/*
 * Loads a story image into the fragment's image view, preferring the copy that ImageCacheManager
 * resolves on the device and falling back to the remote URL.
 */
package com.zenmevan.nudgecorev2.experiences.stories.core

import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The suspend function does not wait for Glide: it resolves the local path, launches the load on a
 * new Main-dispatcher coroutine and returns at once.
 */
suspend fun StoryFragment.loadMedia(assetUrl: String) {
    val context = NudgeSessionData.context!!
    val cacheManager = ImageCacheManager(context)
    val localPath = cacheManager.resolveImagePath(assetUrl)
    Logger.log("LocalPath", localPath.toString())
    CoroutineScope((Dispatchers.Main)).launch {
        // If the local path cannot be loaded, the error request loads assetUrl itself into the
        // same view.
        Glide.with(NudgeSessionData.context!!)
            .load(localPath)
            .error(Glide.with(NudgeSessionData.context!!).load(assetUrl))
            .into(binding.storyImageView)
    }


}
