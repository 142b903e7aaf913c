/*
 * Waits for the survey root layout to be laid out, then loads the question's asset as that
 * layout's background, sized to the fragment view. onGlobalLayout unregisters itself and reads the
 * view size. It resolves the asset URL, then finds a local image path on the IO thread. It hands a
 * Glide request to one of two targets, chosen by the URL's extension. GifTarget loops and starts
 * the animation. ImageTarget scales the bitmap according to bgObjectFit and rounds its corners
 * through SurveyFragment helpers before setting it. Both requests also get Glide's RoundedCorners
 * transform when roundness is positive.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.view.ContextThemeWrapper
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewTreeObserver
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.localDB.ImageCacheManager
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Must be registered on the ViewTreeObserver of fragment.binding.rootLayout, since that is the
 * observer it removes itself from. The wrapper is the context Glide loads with, and question.asset
 * must be non-null or the launched coroutine throws.
 */
internal class BackgroundLayoutListener(
    private val fragment: SurveyFragment,
    private val question: SurveyQuestion,
    private val wrapper: ContextThemeWrapper
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        // Unregistering first makes the load run once per registration; otherwise every later
        // layout pass would start another Glide request.
        fragment.binding.rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // The size comes from the fragment's root view, not from rootLayout; a null view counts as
        // 0.
        val width = fragment.view?.width ?: 0
        val height = fragment.view?.height ?: 0

        // A zero width or height skips the load entirely, and because the listener is already
        // removed, nothing retries it.
        if (width > 0 && height > 0) {
            // The coroutine runs on Main so that Glide setup and view access stay on the main
            // thread; the scope is a new one tied to no lifecycle.
            CoroutineScope(Dispatchers.Main).launch {
                val resolvedAssetUrl = AssetUrlResolver.resolveAssetUrl(question.asset!!)
                // The cache lookup runs on IO and needs NudgeSessionData.context to be set, or the
                // !! throws.
                val imagePath = withContext(Dispatchers.IO) {
                     ImageCacheManager(NudgeSessionData.context!!).resolveImagePath(resolvedAssetUrl)
                }

                // Determine if the asset is a GIF based on its URL
                val isGif = resolvedAssetUrl.endsWith(".gif", ignoreCase = true)

                // The choice rests only on the URL suffix: "a/b.GIF" takes this branch, while an
                // animated image under any other name is loaded as a static drawable.
                if (isGif) {
                    // Load GIF using Glide's GifDrawable
                    Glide.with(wrapper)
                        .asGif() // Use Glide's asGif()
                        .load(imagePath)
                        .override(width, height) // Dynamically set size to match the root layout
                        .let { request ->
                            val radius = question.roundness ?: 0
                            // A null or zero roundness leaves the request untransformed.
                            if (radius > 0) request.transform(RoundedCorners(radius)) else request
                        }
                        .into(GifTarget(fragment))
                } else {
                    // Load static image using Glide
                    Log.d("SurveyFragment", "Loading image from asset: $imagePath")
                    // This request loads a plain Drawable; ImageTarget later casts it to
                    // BitmapDrawable.
                    Glide.with(wrapper)
                        .load(imagePath)
                        .override(width, height) // Dynamically set size to match the root layout
                        .let { request ->
                            val radius = question.roundness ?: 0
                            if (radius > 0) request.transform(RoundedCorners(radius)) else request
                        }
                        .into(ImageTarget(question, fragment,width, height))
                }
            }
        }
    }
    /**
     * Applies a loaded GIF to rootLayout and sets it to repeat without end; errors while applying
     * are logged rather than thrown.
     */
    private class GifTarget(private val fragment: SurveyFragment) : CustomTarget<GifDrawable>() {
        override fun onResourceReady(
            resource: GifDrawable,
            transition: Transition<in GifDrawable>?
        ) {
            try {
                // Start GIF animation
                resource.setLoopCount(GifDrawable.LOOP_FOREVER) // Loop GIF infinitely
                resource.start()
                // Apply GIF to the background
                fragment.binding.rootLayout.background = resource
            } catch (e: Exception) {
                ExceptionLogger.logException(e, StringBuilder("Error while applying GIF: "), "Drawable Error")
            }
        }

        /**
         * Removes the GIF from the background when Glide clears the request.
         */
        override fun onLoadCleared(placeholder: Drawable?) {
            try {
                val rootLayout = fragment.binding.rootLayout
                // Only a GIF background is cleared, so a background that something else set
                // afterwards is left in place.
                if (rootLayout.background is GifDrawable) {
                    rootLayout.background = placeholder
                }
            } catch (e: Exception) {
                ExceptionLogger.logException(e, StringBuilder("Error while clearing GIF: "), "Drawable Error")
            }
        }

        override fun onLoadFailed(errorDrawable: Drawable?) {
            // On failure the existing background is kept.
            Logger.logError("GIF Load Error", "Failed to load GIF: $errorDrawable")
        }
    }

    /**
     * Width and height are the view size captured at layout time and are used as the scaling
     * bounds.
     */
    private class ImageTarget(
        private val question: SurveyQuestion,
        private val fragment: SurveyFragment,
        private val width: Int,
        private val height: Int
    )
        : CustomTarget<Drawable>() {
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // If Glide delivers a drawable that is not a BitmapDrawable, the cast throws; the
            // exception is logged and the background stays unchanged.
            try {
                // Extract bitmap from the resource
                val bitmap = (resource as BitmapDrawable).bitmap

                // Determine scaling type from question
                val scaleType = if (question.bgObjectFit == "cover") {
                    // Only the exact string "cover" selects COVER; any other value, including
                    // null, falls through to CONTAIN.
                    SurveyFragment.ScaleType.COVER
                } else {
                    SurveyFragment.ScaleType.CONTAIN
                }

                // Scale bitmap as per bgObjectFit
                val scaledBitmap = SurveyFragment.scaleBitmap(bitmap, width, height, scaleType, question)

                // Round corners of the scaled bitmap
                val cornerRadius = (question.roundness ?: 0).toFloat()
                // A null roundness is passed as 0f.
                val roundedBitmap = SurveyFragment.roundCorners(scaledBitmap, cornerRadius)

                // Apply the processed bitmap as the background
                fragment.binding.rootLayout.background = BitmapDrawable(
                    fragment.binding.rootLayout.resources,
                    roundedBitmap
                )
            } catch (e: Exception) {
                ExceptionLogger.logException(e, StringBuilder("Error while applying image: "), "Drawable Error")
            }
        }

        /**
         * Clearing the request leaves the background that onResourceReady set.
         */
        override fun onLoadCleared(placeholder: Drawable?) {}

        override fun onLoadFailed(errorDrawable: Drawable?) {
            Logger.logError("Image Load Error", "Failed to load image: $errorDrawable")
        }
    }
}
