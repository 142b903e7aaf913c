/*
 * Builds a framed video view from an ImageComponent's properties: a FrameLayout holding a
 * PlayerView that renders into a TextureView, with a thumbnail ImageView stacked above it. The
 * constructor copies styling and sizing values into fields and registers the instance for global
 * nudge callbacks. createLayout then builds the views, applies border, padding, margin and
 * gravity, and loads the thumbnail with Picasso. If an asset is set, it also prepares a muted,
 * looping ExoPlayer that reads through a shared disk cache, which a background thread fills at the
 * same time. PlayerAttachListener, added to the layout, later unmutes playback and releases the
 * player on detach.
 */
package com.zenmevan.nudgecorev2.experiences.kinesysui.components

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.ExoDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.AssetUrlResolver
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.Border
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.margin
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.padding
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.utility.Logger
import com.squareup.picasso.Picasso

import java.io.File

class VideoComponent @OptIn(UnstableApi::class) constructor(
    private val context: Context,
    imageData: ImageComponent,
    private var parent: ViewGroup,
    thumbnail: String,
    clickListener: View.OnClickListener?
) : NudgeGlobalCallback {

    // Layout and player references
    private var layout: FrameLayout? = null
    /**
     * Created in createLayout only when null and cleared by releasePlayer; getPlayer exposes it to
     * the attach listener.
     */
    private var player: ExoPlayer? = null

    // Private variables for component properties
    private var asset: String = ""
    private var thumbnail: String = ""
    /**
     * Pixel size used for the player view, the thumbnail view and the thumbnail resize; the
     * defaults of 10 are replaced in init.
     */
    private var height: Int = 10
    private var width: Int = 10
    private var padding: padding = padding(0, 0, 0, 0)
    private var margin: margin = margin(0, 0, 0, 0)
    private var elevation = 1
    private var roundness = 1
    private var border: Border = Border(0, 0, 0, 0)
    /**
     * When false, the border widths and borderColor are not drawn, but the border widths still
     * shrink the thumbnail resize.
     */
    private var hasBorder = false
    /**
     * Parsed with Color.parseColor only when hasBorder is true; a string it can't parse throws
     * IllegalArgumentException.
     */
    private var borderColor: String = ""
    private var borderOpacity = 1
    /**
     * Recognised values are center, left and right; anything else gives no horizontal gravity.
     */
    private var horizontalAlignment = "center"
    /**
     * Recognised values are top, center and bottom; anything else gives no vertical gravity.
     */
    private var verticalAlignment = "center"
    private var clickListener: View.OnClickListener? = null

    init {
        val properties = imageData.props
        // Register as a global callback listener
        NudgeGlobalCallbackManager.registerListener(this)
        roundness = properties.roundness
        asset = properties.asset
        elevation = properties.elevation
        // A border is required, because the !! throws if props.border is null.
        border = properties.border!!
        hasBorder = properties.hasBorder
        borderColor = properties.borderColor
        borderOpacity = properties.borderOpacity
        width = if (properties.autoDimension) {
            properties.width
        } else {
            properties.width
        }
        height = properties.height
        this.thumbnail = thumbnail
        this.parent = parent
        this.horizontalAlignment = properties.horiAlignment
        this.verticalAlignment = properties.verAlignment
        // New padding and margin objects are built from the four props values instead of sharing
        // the props instances.
        padding = padding(
            properties.padding.top,
            properties.padding.bottom,
            properties.padding.left,
            properties.padding.right
        )
        margin = margin(
            properties.margin.top,
            properties.margin.bottom,
            properties.margin.left,
            properties.margin.right
        )
        this.clickListener = clickListener
    }

    /**
     * Creates the video component layout.
     * This method constructs the layout, sets up the video player, image view for thumbnail,
     * and handles various properties like background, margin, padding, elevation, and gravity.
     * It also loads the thumbnail and video asset if available.
     */
    fun createLayout(): FrameLayout {
        val borderDrawable = BorderDrawable(0f, 0f, 0f, 0f, 0, 0f, 0, 0, 0)

        // With a border, BorderDrawable gets the four widths, the parsed color, roundness and
        // opacity; without one, widths and color are zero and only roundness and opacity carry
        // over.
        val backgroundDrawable: BorderDrawable = if (hasBorder) {
            BorderDrawable(
                border.top.toFloat(),
                border.right.toFloat(),
                border.bottom.toFloat(),
                border.left.toFloat(),
                Color.parseColor(borderColor),
                roundness.toFloat(),
                borderOpacity,
                Color.RED,
                0
            )
        } else {
            BorderDrawable(
                0f,
                0f,
                0f,
                0f,
                0,
                roundness.toFloat(),
                borderOpacity,
                0,
                0
            )
        }

        this.layout = FrameLayout(context)
        val playerView = PlayerView(context)
        // The TextureView is inserted at index 0 of the PlayerView, and the default surface view
        // is removed, so video draws into an ordinary view in the hierarchy.
        val textureView = TextureView(context);
        textureView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Replace the player's default surface view with the texture view
        val videoSurfaceView = playerView.videoSurfaceView
        // The surface view is detached from its parent only when the PlayerView has one.
        if (videoSurfaceView != null) {
            (videoSurfaceView.parent as ViewGroup).removeView(videoSurfaceView)
        }

        playerView.addView(textureView, 0)
        // The player view and the thumbnail both get the fixed width x height from props, for
        // example 320x180.
        val layoutParams = LinearLayout.LayoutParams(width, height)
        val imageView = ImageView(context).apply {
            this.layoutParams =
                LinearLayout.LayoutParams(this@VideoComponent.width, this@VideoComponent.height)
        }

        playerView.layoutParams = layoutParams
        playerView.background = backgroundDrawable
        Logger.log("video padding", padding.left.toString() + "," + padding.top + "," + padding.right + "," + padding.bottom);
        Logger.log("video margin", margin.left.toString() + "," + margin.top + "," + margin.right + "," + margin.bottom);
        // Padding goes on the outer FrameLayout, so it insets both the player and the thumbnail.
        layout!!.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        playerView.elevation = elevation.toFloat()

        // Both branches build the same WRAP_CONTENT FrameLayout params with margins and gravity,
        // whatever the parent type.
        val layoutParams1 = when (parent) {
            is FrameLayout -> {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(margin.left, margin.top, margin.right, margin.bottom)
                    // Horizontal and vertical gravity are OR-ed, so left plus bottom gives START |
                    // BOTTOM, and an unknown string adds NO_GRAVITY (0).
                    gravity = when (horizontalAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> Gravity.NO_GRAVITY
                    } or when (verticalAlignment) {
                        "top" -> Gravity.TOP
                        "center" -> Gravity.CENTER_VERTICAL
                        "bottom" -> Gravity.BOTTOM
                        else -> Gravity.NO_GRAVITY
                    }
                }
            }

            else -> {
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(margin.left, margin.top, margin.right, margin.bottom)
                    gravity = when (horizontalAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "left" -> Gravity.START
                        "right" -> Gravity.END
                        else -> Gravity.NO_GRAVITY
                    } or when (verticalAlignment) {
                        "top" -> Gravity.TOP
                        "center" -> Gravity.CENTER_VERTICAL
                        "bottom" -> Gravity.BOTTOM
                        else -> Gravity.NO_GRAVITY
                    }
                }
            }
        }

        layout!!.layoutParams = layoutParams1
        clickListener?.let {
            layout!!.setOnClickListener(it)
        }
        layout!!.addView(playerView)

        // The thumbnail is added after the player and raised to elevation 100, so it draws above
        // the video until playback is ready.
        imageView.elevation = 100f
        layout!!.addView(imageView)
        // The thumbnail is resized to the area inside the border: width 300 with 4px left and
        // right borders gives 292. The border values are subtracted even when hasBorder is false.
        Picasso.get().load(AssetUrlResolver.resolveAssetUrl(thumbnail))
            .resize(width - (border.left + border.right), height - (border.top + border.bottom))
            .into(imageView)

        // With an empty asset, only the thumbnail is shown, and no player or attach listener is
        // created.
        if (asset.isNotEmpty()) {
            val videoUrl = AssetUrlResolver.resolveAssetUrl(asset)
            val _thumbnailUrl = AssetUrlResolver.resolveAssetUrl(thumbnail)
            layout!!.addOnAttachStateChangeListener(PlayerAttachListener(this))

            // An existing player is reused; only a newly built one gets this load control.
            if (player == null) {

                val loadControl = DefaultLoadControl.Builder()
                    .setBufferDurationsMs(
                        5000,   // minBufferMs
                        10000,  // maxBufferMs
                        5000,   // bufferForPlaybackMs
                        2000    // bufferForPlaybackAfterRebufferMs
                    )
                    .setTargetBufferBytes(1_000_000)
                    .build()

                player = ExoPlayer.Builder(context)
                    .setLoadControl(loadControl)
                    .build()
            }
            // Reads go to the shared SimpleCache first and fall back to the upstream
            // DefaultDataSource. FLAG_IGNORE_CACHE_ON_ERROR makes the source bypass the cache
            // after a cache error instead of failing. NudgeSessionData.context must be set, or the
            // !! throws.
            val httpDataSourceFactory = DefaultDataSource.Factory(context)
            val cacheDataSourceFactory = CacheDataSource.Factory()
                .setCache(CacheHolder.getCache(NudgeSessionData.context!!))
                .setUpstreamDataSourceFactory(httpDataSourceFactory)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

            val video = MediaItem.fromUri(Uri.parse(videoUrl))

            val mediaSource = ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(video)
            // The player is prepared, auto-playing, repeating its single item and muted; the
            // attach listener later raises the volume to 1.
            player!!.setMediaSource(mediaSource)
            player!!.prepare()
            player!!.playWhenReady = true
            player!!.repeatMode = Player.REPEAT_MODE_ONE
            player!!.volume = 0f

            player!!.setVideoTextureView(textureView)
            playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
            playerView.useController = false

            // Add listener to hide thumbnail when video is playing and show it when finished.
            player!!.addListener(object : Player.Listener {
                // Other states, such as buffering, leave the thumbnail visibility unchanged.
                override fun onPlaybackStateChanged(state: Int) {
                    if (state == Player.STATE_READY) {
                        imageView.visibility = View.GONE
                    } else if (state == Player.STATE_ENDED) {
                        // Keep thumbnail visible when video ends
                        imageView.visibility = View.VISIBLE
                    }
                }
            })
            // Start caching in background.
            startCaching(videoUrl, cacheDataSourceFactory)
            // PlayerView.setPlayer binds the player to its own surface view, so the texture view
            // is set again afterwards to keep video output on it.
            playerView.setPlayer(player)
            player!!.setVideoTextureView(textureView)

        }
        return layout!!
    }

    companion object {
        /**
         * Retrieves the ExoPlayer instance for the video component.
         */
        fun getPlayer(videoComponent: VideoComponent): ExoPlayer? {
            // Together with releasePlayer, this gives PlayerAttachListener access to the private
            // player; releasePlayer only clears the reference and does not release the ExoPlayer
            // itself.
            return videoComponent.player
        }

        fun releasePlayer(videoComponent: VideoComponent) {
            videoComponent.player = null
        }
    }

    fun startCaching(videoUrl: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        // Each call starts a new plain thread, because CacheWriter.cache blocks until the download
        // finishes and must stay off the main thread.
        Thread {
            cacheVideo(videoUrl, cacheDataSourceFactory)
        }.start()
    }

    /**
     * Caches the video from the specified URL using the provided cache data source factory.
     */
    private fun cacheVideo(videoUrl: String, cacheDataSourceFactory: CacheDataSource.Factory) {
        // Any failure, such as a network error, is printed and dropped; playback still reads
        // through the cache data source on its own.
        try {
            val dataSource = cacheDataSourceFactory.createDataSource()
            val dataSpec = DataSpec(Uri.parse(videoUrl))
            // Reports progress to onCacheProgress as bytes are written to the cache.
            val cacheWriter = CacheWriter(dataSource, dataSpec, null, ::onCacheProgress)
            cacheWriter.cache()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Callback for caching progress.
     */
    private fun onCacheProgress(requestLength: Long, bytesCached: Long, newBytesCached: Long) {
        // The percentage uses integer division, so 250,000 of 1,000,000 bytes gives 25.
        val progress = (bytesCached * 100 / requestLength).toInt()
        println("Caching progress: $progress%")
    }


    /**
     * Object to hold the cache instance for the video.
     */
    object CacheHolder {
        /**
         * A single SimpleCache for the whole process; SimpleCache allows only one instance per
         * directory, so every component must share this one.
         */
        private var cache: SimpleCache? = null

        /**
         * Initializes the cache once.
         * This is a synchronized method to ensure thread safety when accessing the cache.
         */
        fun getCache(context: Context): SimpleCache {
            // The second check inside the lock means two threads racing on first use create only
            // one instance.
            if (cache == null) {
                synchronized(this) {
                    if (cache == null) {
                        val cacheDir = File(context.cacheDir, "video_cache")
                        val databaseProvider = ExoDatabaseProvider(context)
                        // Once the cache exceeds this limit, the least recently used content is
                        // evicted first.
                        val cacheEvictor = LeastRecentlyUsedCacheEvictor(10 * 1024 * 1024) // 10 MB cache
                        cache = SimpleCache(cacheDir, cacheEvictor, databaseProvider)
                    }
                }
            }
            return cache!!
        }
    }

    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback) {
        }
    }
}
