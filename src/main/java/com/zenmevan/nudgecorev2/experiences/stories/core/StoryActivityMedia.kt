package com.zenmevan.nudgecorev2.experiences.stories.core

import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The path is resolved on the caller's dispatcher and the media is shown on the main thread.
 * Throws if the session context is null.
 */
internal suspend fun loadMedia(activity: StoryActivity, assetUrl: String) {
    val ctx = NudgeSessionData.context!!

    val localPath = ImageCacheManager(ctx).resolveImagePath(assetUrl)
    Logger.log("LocalPath", localPath.toString())

    CoroutineScope(Dispatchers.Main).launch {
        showLoadedMedia(activity, localPath, assetUrl)
    }
}
