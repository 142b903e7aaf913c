/*
 * Builds a floating card that shows either an image loaded with Glide or a looping ExoPlayer
 * video, with a layer rendered from a JSON campaign variant stacked on top. The constructor reads
 * props from rootData, builds the media view and then the page-builder layer, so the layer is
 * added last and draws over the media. The six click callbacks given to the renderer all route
 * into handleClick, which reports the CTA and then opens a URL, dismisses the popup, dispatches an
 * internal track or records an event, depending on the click type. showPageBuilder and
 * hidePageBuilder toggle the layer and resize the media view between its given size and
 * MATCH_PARENT. play, mute, unmute and release act only on the player.
 */
package com.zenmevan.nudgecorev2.experiences.UnifiedExperience

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.CLICK_TYPE
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.NavigationUtils
import org.json.JSONObject

/**
 * Floating view for one campaign: width and height size the media in pixels, rootData carries
 * props, variants and ids, completeJSON carries the flow id and title, and popup is what a close
 * or rc click dismisses.
 */
class MediaFloaterView(
    context: Context,
    private val mediaType: MediaType2,
    private val mediaUrl: String,
    private val width: Int,
    private val height: Int,
    private val rootData: JSONObject,
    private val customData: HashMap<String, String>,
    private var completeJSON: JSONObject,
    private var popup: NudgeFloaterPopup,

    )  : FrameLayout(context){
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    private var imageView: ImageView? = null
    /**
     * Assigned in setupPageBuilder, which init always calls, so it is set before construction
     * ends.
     */
    private lateinit var  pageBuilderContainer: FrameLayout

    /**
     * Created for both media types but only attached in setupVideo, where it replaces the
     * PlayerView's own video surface.
     */
    val textureView = TextureView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    var thumbnailRoundness : Int
    /**
     * True only when props.show_pb is exactly true; it decides whether the layer starts visible.
     */
    var showPB= false

    init {

        val props = JsonUtils.getObject("props", rootData)
        // This falls back to 40 when the value is absent or is not a whole number.
        thumbnailRoundness = props?.let { JsonUtils.getString("thumbnailRoundness", it) }?.toIntOrNull() ?: 40

        Logger.log("NF", "lOADING iMAGE")

        // A missing props object, a missing key or a false value all leave showPB false.
        JsonUtils.getObject("props", rootData)?.let { it ->
            if(JsonUtils.getBoolean("show_pb",it) == true){
                showPB = true
            }
        }


        layoutParams =  FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT)
        translationX = 0f
        translationY = 0f
        // The media view is added before the page-builder container, so in this FrameLayout the
        // container sits above it.
        when (mediaType) {
            MediaType2.VIDEO -> setupVideo()
            MediaType2.IMAGE -> setupImage()
        }
        setupPageBuilder()

        // Clips children to this view's outline, so resized media cannot draw outside the card's
        // shape.
        clipToOutline =true



    }

    /**
     * Picks the media branch in init, animateSize and the player methods; IMAGE makes play, mute
     * and unmute no-ops.
     */
    enum class MediaType2{
        VIDEO , IMAGE
    }


    /**
     * Handles one tap from the rendered layer: target is a URL, key or event name depending on
     * clicktype, buttonId identifies the element, and rc true also dismisses the popup afterwards.
     */
    fun handleClick(target: String, clicktype: String, buttonId: String, position : Int, rc : Boolean? ){
        Log.d("NudgeFloater", "Button clicked: $buttonId")

        // Every click type except the literal "CLOSE" is reported as a CTA before its action runs,
        // so reporting happens even if the action later fails.
        if(clicktype != "CLOSE"){
            EventReporter.reportCtaClicked(
                rootData.toString(), position, completeJSON.toString(), buttonId
            )
        }





        val completeJson = completeJSON
        val repo =
            NudgeCentralRepository.requireInstance()
        // This runs outside the try and is null when no repository or user details are loaded.
        val userDetails = repo?.userDetails

        try {

            Logger.log("Navigating",target)

            if ( clicktype ==  CLICK_TYPE.DEEPLINK.value || clicktype == CLICK_TYPE.EXTERNAL.value) {

                NavigationUtils.openUrl(target, clicktype)


            } else if (clicktype == CLICK_TYPE.CLOSE.value) {
                Log.d("NudgeFloater", "Close clicked")
                // Passes buttonId so the dismissal records which element closed the floater.
                NudgeFloaterPopup.dismiss(popup, buttonId)
            } else if (clicktype == CLICK_TYPE.ROOT.value) {
                // Example: target "home?tab=2&src=ad" gives finalKey "home" and customData {tab=2,
                // src="ad"}; a pair such as "flag" or "a=b=c" is skipped because it does not split
                // into exactly two parts.
                val splitKey = target.split("?")
                val finalKey = splitKey[0]

                // Query part "a=1&b=x" becomes custom data; numeric values are stored as Int
                val customData = HashMap<String, Any>()
                if (splitKey.size > 1) {
                    splitKey[1].split("&").forEach { cd ->
                        val ft = cd.split("=")
                        if (ft.size == 2) {
                            var needProper: Any
                            if (ft[1].toIntOrNull() != null) {
                                needProper = ft[1].toInt()
                            } else {
                                needProper = ft[1]
                            }

                            customData[ft[0]] = needProper
                        }

                    }

                }

                val currentRepo = NudgeCentralRepository.requireInstance()
                // Dispatches only when user details were present both at the start of the click
                // and now; the details captured at the start are the ones sent.
                if ( currentRepo !=null && currentRepo.userDetails != null && userDetails != null) {
                    NavigationUtils.dispatchInternalTrack(
                        completeJson, "", null, null, null, userDetails, finalKey, customData
                    )

                }

            } else if (clicktype == CLICK_TYPE.EVENT.value) {
               // The target string itself is the event name recorded.
               NavigationUtils.trackEvent(target)
            } else if (clicktype == CLICK_TYPE.CB.value) {
            }
        } catch (e: Exception) {

        }


        // The dismiss for rc runs even when the action above threw, because that exception is
        // swallowed. After a CLOSE click the floater is already gone and this does nothing.
        if ( rc == true ){

            try {

                NudgeFloaterPopup.dismiss(popup)

            }catch (e : Exception){

            }
        }

    }


    private fun setupPageBuilder(){


        pageBuilderContainer = FrameLayout(context)

        pageBuilderContainer.apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )


            setBackgroundColor(Color.TRANSPARENT)
        }


        this@MediaFloaterView.addView(pageBuilderContainer)




        // Forwarded unchanged to the renderer as its payload.
        var fwi: JSONObject? = JsonUtils.getObject("fwi",rootData)

        // variant_index chooses which entry of variants is rendered.
        val variantId = JsonUtils.getInt("variant_index", rootData)
        val id = JsonUtils.getInt("variant_id",rootData)




        val variants = JsonUtils.getArray("variants", rootData)






        // A missing id becomes the text "null", because toString on a null String? yields "null";
        // the same holds for the title and the campaign fields.
        val flowID = JsonUtils.getString("id",completeJSON).toString()

        val flowTitle = JsonUtils.getObject("vars",completeJSON)?.let { JsonUtils.getString("s_title", it) }.toString()

        val  campaignID = JsonUtils.getString("id",rootData).toString()
        val  campaignName = JsonUtils.getString("name",rootData).toString()

        // Example: with 3 variants the valid range is 0..2, so variant_index 3 or a missing index
        // renders the empty object.
        val needVariantIndex = 0 until (variants?.length()?:0)
        // Pick the selected variant, or an empty one if the index is out of range
        var needVariant:JSONObject = JSONObject()
        if (variantId != null && needVariantIndex.contains(variantId)) {
            needVariant = variants?.let { JsonUtils.getObjectAt(it, variantId) }!!
        }









       // Without session context nothing is rendered, yet the empty container stays attached and
       // its visibility is still set below.
       val ssdParsed = NudgeSessionData.context
        if(ssdParsed != null ){

            KinesysUiBuilder().render(
                needVariant.toString(),
                ssdParsed,
                pageBuilderContainer,
                null,
                null,
                null,
                { buttonId: String, clicktype: String?, target: String?, position : Int,  rc : Boolean? ->
                    Log.d("NudgeFloater", "Button clicked: $buttonId, clicktype: $clicktype, target: $target")

                    // handleClick needs a non-null target and click type, so each callback asserts
                    // them with !!.
                    handleClick(target!!, clicktype!!,buttonId,position, rc)


                }, { textId: String?, clicktype: String?, target: String?, position : Int , rc: Boolean? ->
                    TrackingValidator.checkTrackingArgs(textId, "textId", clicktype, "clicktype", target, "target")
                    handleClick(target!!, clicktype!!,textId!!,position, rc)



                }, {  imageId: String?, clicktype: String?, target: String?, position : Int,  rc : Boolean? ->
                    Log.d("NudgeFloater", "image clicked: $imageId, clicktype: $clicktype, target: $target")
                    handleClick(target!!, clicktype!!,imageId!!,position, rc)
                }, { containerId: String?, tags: String?, target: String?, position : Int , rc: Boolean?  ->
                    TrackingValidator.checkTrackingArgs(containerId, "containerId", tags, "clicktype", target, "target")
                    handleClick(target!!, tags!!,containerId!!,position, rc)

                },{ textId: String?, tags: String?, target: String?, position : Int , rc: Boolean?  ->
                    TrackingValidator.checkTrackingArgs(textId, "id", tags, "clicktype", target, "target")
                    handleClick(target!!, tags!!,textId!!,position, rc)


                }, {swipeId: String?, direction: String?, target: String?, position : Int , rc: Boolean? ->
                    TrackingValidator.checkTrackingArgs(swipeId,"swipeId",direction, "clicktype",target,"target" )
                    handleClick(target!!, direction!!,swipeId!!,position, rc)

                }, null, {}, false, false, customData, campaignID, campaignName, flowID, flowTitle, null, false,
                payload = fwi, rootJson = rootData)

        }

        // Starts hidden unless show_pb was set; showPageBuilder can reveal it later.
        pageBuilderContainer.visibility= GONE
        if(showPB){
            pageBuilderContainer.visibility= VISIBLE

        }

    }

    /**
     * Shows the layer and stretches the media view to MATCH_PARENT; hidePageBuilder reverses both
     * and restores the given width and height.
     */
    fun showPageBuilder(){
        pageBuilderContainer.visibility= View.VISIBLE
        animateSize(true)

    }

    fun hidePageBuilder(){
        pageBuilderContainer.visibility= View.GONE
        animateSize(false)

    }



    private fun setupImage() {

        Logger.log("NF","lOADING iMAGE")
        imageView = ImageView(context).apply {
            // Qualified with this@MediaFloaterView because inside apply a bare width would resolve
            // to the ImageView's own width.
            layoutParams = FrameLayout.LayoutParams(this@MediaFloaterView.width, this@MediaFloaterView.height)
            val props = JsonUtils.getObject("props", rootData)
            val scale = props?.let { JsonUtils.getString("objectFit", it) }
            Logger.log("NudgeFloater", "Scale: $scale")
            // Only "cover" crops to fill; any other value, or none, fits the whole image inside
            // the bounds.
            scaleType = when (scale) {
                "cover" -> ImageView.ScaleType.CENTER_CROP
                else -> ImageView.ScaleType.FIT_CENTER
            }
        }
        this.addView(imageView!!)
        // Matches ".gif" anywhere in the URL, ignoring case, so "x.GIF?v=1" is loaded as an
        // animated GIF.
        if (mediaUrl.contains(".gif", ignoreCase = true)) {
            Glide.with(context)
                .asGif()
                .load(mediaUrl)
                .into(imageView!!)
        } else {
            Glide.with(context)
                .load(mediaUrl)
                .into(imageView!!)
        }


    }

    /**
     * Creates the player, a PlayerView without controls and a TextureView surface, then queues
     * mediaUrl to start on its own and loop.
     */
    private fun setupVideo() {
        player = ExoPlayer.Builder(context).build()

        playerView = PlayerView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            useController = false


            setPlayer(this@MediaFloaterView.player)
        }


        // Replace the player's default surface with our own TextureView
        var surface = playerView?.videoSurfaceView

        // videoSurfaceView can be null, so removal from its parent runs only when a surface
        // exists.
        if (surface != null) {
            (surface.parent as ViewGroup).removeView(surface)
        }
        // Index 0 places the TextureView beneath the PlayerView's other children.
        playerView!!.addView(textureView, 0)


        player?.setVideoTextureView(textureView)

        val props = JsonUtils.getObject("props", rootData)
        val scale = props?.let { JsonUtils.getString("objectFit", it) }
        Logger.log("NudgeFloater", "Scale: $scale")




       // playWhenReady set before prepare makes playback begin as soon as the media is ready, and
       // REPEAT_MODE_ALL restarts the single item when it ends.
       this.addView(playerView!!)
        player?.setMediaItem(MediaItem.fromUri(mediaUrl))
        player?.playWhenReady = true
        player?.repeatMode = Player.REPEAT_MODE_ALL
        player?.prepare()
    }

    fun play() {
        if (mediaType == MediaType2.VIDEO) {
            player?.play()
        }
    }

    /**
     * Volume 1f is full player volume and mute sets 0f; neither pauses playback.
     */
    fun unmute() {
        if (mediaType == MediaType2.VIDEO) {
            player?.volume = 1f
        }
    }

    fun mute() {
        if (mediaType == MediaType2.VIDEO) {
            player?.volume = 0f
            Logger.log("NudgeFloater","Muted")
        }
    }

    /**
     * For an image floater the player is null, so this does nothing.
     */
    fun release() {
        player?.stop()
        player?.release()
    }

    /**
     * Example: showing with width 300, start 300 and end -1 (MATCH_PARENT) give 300 + (-301) * 1 =
     * -1 at fraction 1; since duration is 0 the animator jumps straight to that end value, so the
     * resize happens at once.
     */
    private fun animateSize(isTransform: Boolean) {
        val startWidth = if (isTransform) width else ViewGroup.LayoutParams.MATCH_PARENT
        val endWidth = if (isTransform) ViewGroup.LayoutParams.MATCH_PARENT else width

        val startHeight = if (isTransform) height else ViewGroup.LayoutParams.MATCH_PARENT
        val endHeight = if (isTransform) ViewGroup.LayoutParams.MATCH_PARENT else height

        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 0
            addUpdateListener { animation ->
                val fraction = animation.animatedFraction
                val animatedWidth = (startWidth + (endWidth - startWidth) * fraction).toInt()
                val animatedHeight = (startHeight + (endHeight - startHeight) * fraction).toInt()

                when (mediaType) {
                    MediaType2.VIDEO -> {
                        // A new LayoutParams replaces the old one, so only the two sizes are
                        // carried over.
                        playerView?.layoutParams = FrameLayout.LayoutParams(animatedWidth, animatedHeight)
                    }
                    MediaType2.IMAGE -> {
                        imageView?.layoutParams = FrameLayout.LayoutParams(animatedWidth, animatedHeight)
                    }
                }
            }
        }
        animator.start()
    }
}
