package com.zenmevan.nudgecorev2.experiences.survey.widgets

import android.util.Log
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

/**
 * Picasso callback of the survey image loaders: when the cached file or URL fails to load, the
 * image is tried once more from imageUrl (resized when a size is given); a second failure is only
 * logged.
 */
internal class SurveyImageCallback(
    private val imageUrl: String,
    private val width: Int,
    private val height: Int,
    private val target: ImageView
) : Callback {
    constructor(imageUrl: String, target: ImageView) : this(imageUrl, 0, 0, target)

    override fun onSuccess() {}

    override fun onError(e: Exception?) {
        Log.e("Error", e.toString())
        val request = Picasso.get().load(imageUrl).networkPolicy(NetworkPolicy.NO_CACHE)
        if (width > 0 || height > 0) request.resize(width, height)
        request.into(target, object : Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception?) {
                Log.e("Error", e.toString())
            }
        })
    }
}
