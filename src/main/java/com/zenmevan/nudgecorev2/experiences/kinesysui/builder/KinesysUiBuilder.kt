package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.Orientation
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.ProgressBarView
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImagePropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import kotlin.jvm.functions.Function5
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds progress-bar, copy and image components from JSON steps and attaches them to a parent
 * ViewGroup. View creation for copy and image components is posted to the main dispatcher.
 */
class KinesysUiBuilder {

    var onDismiss: (() -> Unit)? = null

    var rootId:String ?=null
    var currentId:String ?= null
    var currentTag:String ?=null
    var experienceId:String ?=null
    var actionArray:JSONArray ?=null
    var container: ViewGroup? = null

    val pendingIds: ArrayList<Any> = ArrayList()
    /**
     * Bound to the main looper, so anything posted here runs on the UI thread whatever thread
     * posts it.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    private var dispatching = false



    private var configJson: JSONObject? = null
    private var configJson2: JSONObject? = null

    private var flatMap: JSONObject?=null
    private var rootJson: JSONObject? = null
    private val variables: HashMap<String, String> = hashMapOf()


    /**
     * Sizes and positions the bar from containerProperties using the parent's own LayoutParams
     * type, then appends it as the parent's last child.
     */
    fun bindProgressBar(container: ViewGroup, containerProperties: ContainerProperties, progressBarView: ProgressBarView){
        // Resolve width, height and weight for the parent's layout params
        val width: Int
        val height: Int
        // -1 means "no weight". A weight of 1 is only passed to LinearLayout params when the bar
        // fills the parent along its axis.
        var linearWeight: Int = -1
        // FrameLayout has no weights, so linearWeight set in this branch never reaches the params
        // built below.
        if (container is FrameLayout) {
            width = if (containerProperties.width == "fullWidth") {
                linearWeight = 1
                FrameLayout.LayoutParams.MATCH_PARENT
            } else if (containerProperties.width == "fixed") {
                containerProperties.constWidth
            } else {
                FrameLayout.LayoutParams.WRAP_CONTENT
            }

            height = if (containerProperties.height == "fullHeight") {
                linearWeight = 1
                FrameLayout.LayoutParams.MATCH_PARENT
            } else if (containerProperties.height == "fixed") {
                containerProperties.constHeight
            } else {
                FrameLayout.LayoutParams.WRAP_CONTENT
            }
        }
        else if(container is LinearLayout){
            Logger.log("here","its linear layout")
            // 0 is LinearLayout.HORIZONTAL. Only fullWidth gets weight here, because width is the
            // axis a horizontal layout distributes.
            if((container as LinearLayout).orientation == 0){
                Logger.log("here","its h linear layout ${containerProperties.height}")
                width = if (containerProperties.width == "fullWidth") {
                    linearWeight = 1
                    LinearLayout.LayoutParams.MATCH_PARENT
                } else if (containerProperties.width == "fixed") {
                    containerProperties.constWidth
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
                height = if(containerProperties.height == "fullHeight"){
                    LinearLayout.LayoutParams.MATCH_PARENT
                }else if (containerProperties.height == "fixed") {
                    containerProperties.constHeight
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }
            else{
                Logger.log("here","its v linear layout ${containerProperties.height}")
                width = if(containerProperties.width == "fullWidth"){
                    LinearLayout.LayoutParams.MATCH_PARENT
                }else if (containerProperties.width == "fixed") {
                    containerProperties.constWidth
                } else {
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }

                height = if (containerProperties.height == "fullHeight") {
                    linearWeight = 1
                    LinearLayout.LayoutParams.MATCH_PARENT
                } else if (containerProperties.height == "fixed") {
                    linearWeight = -1
                    containerProperties.constHeight
                } else {
                    linearWeight = -1
                    LinearLayout.LayoutParams.WRAP_CONTENT
                }
            }
        } else {
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            width = LinearLayout.LayoutParams.WRAP_CONTENT
        }

        // Create LayoutParams for positioning
        val layoutParams = if (container is FrameLayout) {
            FrameLayout.LayoutParams(width, height).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom  // Bottom margin
                )


                // Set gravity (alignment)
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }

            }
        }
        else if(container is LinearLayout ){
            // For example, fullWidth in a horizontal layout yields MATCH_PARENT width with weight
            // 1.0.
            if(linearWeight != -1)  LinearLayout.LayoutParams(width, height,linearWeight.toFloat()).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom,  // Bottom margin,

                )
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }
            }
            else {
                LinearLayout.LayoutParams(width, height).apply {
                    setMargins(
                        containerProperties.margin.left, // Left margin
                        containerProperties.margin.top, // Top margin
                        containerProperties.margin.right, // Right margin
                        containerProperties.margin.bottom,  // Bottom margin,

                        )
                    gravity = when (containerProperties.horiAlignment) {
                        "center" -> Gravity.CENTER_HORIZONTAL
                        "right" -> Gravity.END
                        "left" -> Gravity.START
                        else -> 0 // Default gravity
                    } or when (containerProperties.verAlignment) {
                        "center" -> Gravity.CENTER_VERTICAL
                        "top" -> Gravity.TOP
                        "bottom" -> Gravity.BOTTOM
                        else -> 0 // Default gravity
                    }
                }
            }

        }
        else{
            LinearLayout.LayoutParams(width, height).apply {
                setMargins(
                    containerProperties.margin.left, // Left margin
                    containerProperties.margin.top, // Top margin
                    containerProperties.margin.right, // Right margin
                    containerProperties.margin.bottom  // Bottom margin
                )

                // Set gravity (alignment)
                gravity = when (containerProperties.horiAlignment) {
                    "center" -> Gravity.CENTER_HORIZONTAL
                    "right" -> Gravity.END
                    "left" -> Gravity.START
                    else -> 0 // Default gravity
                } or when (containerProperties.verAlignment) {
                    "center" -> Gravity.CENTER_VERTICAL
                    "top" -> Gravity.TOP
                    "bottom" -> Gravity.BOTTOM
                    else -> 0 // Default gravity
                }
            }
        }
        progressBarView.layoutParams = layoutParams
        progressBarView.orientation = if (containerProperties.orientation == "vertical") {
            Orientation.HORIZONTAL
        } else {
            Orientation.VERTICAL
        }
        Logger.log("Progress Bar Properties", containerProperties.toString())
        // Color.parseColor throws IllegalArgumentException on an unparseable string. Nothing here
        // catches it, so the bar is never added.
        progressBarView.filledColor = Color.parseColor(containerProperties.barColor)
        progressBarView.unfilledColor = Color.parseColor(containerProperties.barBgColor)
        // A non-numeric count such as "" or "1.5" becomes 0. "10" becomes 10.
        val maxCount = containerProperties.maxCount.toIntOrNull() ?: 0
        val curCount = containerProperties.curCount.toIntOrNull() ?: 0
        Logger.log("progress details","maxCount:$maxCount currCount:$curCount orientation:${containerProperties.orientation}")
        progressBarView.maxProgress = maxCount
        progressBarView.currentProgress = curCount
        container.requestLayout()
        // The bar is added after its params and progress values are set, so its first layout
        // already uses them.
        container.addView(progressBarView)

    }
    /**
     * Resolves the active state, applies templates, deserializes an ImageComponent and wires its
     * click. Any exception thrown before the launch is logged and the component is skipped.
     */
    fun createCopyUi(
        copySteps: JsonObject,
        propArr: JSONArray,
        stone: JSONObject?,
        fontIndex: Int?,
        imgIndex: Int?,
        vertical: Boolean,
        count: Int,
        exp: String,
        lowerType: String,
        box: String,
        mods: String,
        theme: JSONObject?,
        font: JSONObject?,
        palette: HashMap<String, String>,
        activity: Context,
        fontSelector: ViewGroup,
        actionList: Function5<String, String, String, String, String, Unit>,
        gi:Boolean,
        index:Int
    ) {
        try {
            // Resolve the state index and the selected index from the state array and stone
            var selectedIndex = fontIndex

            // first is the state index. A non-null second replaces fontIndex as the index used for
            // templating below.
            val selectedStates = resolveSelectedState(propArr, stone,fontIndex,imgIndex, copySteps, count, vertical)
            val stateIndex = selectedStates.first
            selectedStates.second?.run { selectedIndex = this }

            // A null stone throws here. The catch below logs it, and nothing is rendered for this
            // step.
            val stoneString=stone!!.toString()

            Logger.log("JSONArrayRoots", stoneString)

            var final = copySteps
            // Apply the props of the selected state
            if (stateIndex != 1) {
                final = TemplateProcessor.mergeStateProps(copySteps, "pr_$stateIndex")
            }  else{
                final = copySteps
            }

            final=TemplateProcessor.templateProps(exp, final,selectedIndex,propArr,theme,font,palette)


            Logger.log("Copy","Copy added")

            // Extract asset and alt from the JSON
            val propsObject = final.getAsJsonObject("props")
            val assetElement = propsObject?.get("asset")
            // The asset string is itself a template. Without props or an asset key, asset and alt
            // are both empty strings.
            val collector = if (propsObject != null && assetElement!=null  ) TemplateProcessor.renderTemplateDetailed(exp, assetElement.asString, selectedIndex,propArr,theme,font) else Pair("", "")
            val asset = collector?.first
            val alt = collector?.second
            val s=final.toString()
            Logger.log("CopyButton", s)
            // The custom deserializer is required for the props field. Plain Gson would not use
            // ImagePropertiesDeserializer for ImageProperties.
            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            val copyButton = gson.fromJson(final, ImageComponent::class.java)
            val s1=final.toString()
            Logger.log("CopyButton1", s1)
            // Register the component id
            addExperienceIds(copyButton.id)

            // This reads the unmerged steps, so copySteps must carry props.asset. If the key is
            // absent, get returns null and the call throws into the catch below.
            if (copySteps.getAsJsonObject("props").get("asset").isJsonNull) {
                copyButton.props.asset = ""
            }

            // Converted to org.json so the JsonUtils helpers can read the nested onClicks block.
            val jsonOriginal = JSONObject(final.toString())
            val propsJson = JsonUtils.getObject("props",jsonOriginal)
            val onClicksJsonObject = propsJson?.let { JsonUtils.getObject("onClicks",it) }
            val modsJson = onClicksJsonObject?.let { JsonUtils.getObject("vars",it)}
            val fn=onClicksJsonObject?.let { JsonUtils.getString("function",it)}
            val interactionViewArray = onClicksJsonObject?.let { JsonUtils.getObject("fwi",it)}

            Logger.log("InteractionViews", interactionViewArray.toString())
            val target: String? = onClicksJsonObject?.let { JsonUtils.getString("target",it)}
            val clickType=onClicksJsonObject?.let{JsonUtils.getInt("type",it)}
            // Missing onClicks or an unmapped type code both fall through to "UNKNOWN".
            val actionType =when(clickType){

                1->"NEXT_NUDGE"
                2-> "EXTERNAL_URL"
                3->"DEEP_LINK"
                4->"ROOT"
                5->"CLAIM"
                6->"CLOSE"
                7->"EVENT"
                8->"CB"
                9->"NOTHING"
                10->"STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> {
                    "UNKNOWN"
                }

            }
            // A missing target is rendered as an empty template. The palette is passed here,
            // unlike the asset render above.
            var resolvedTarget=target ?: ""
            val (updatedProps,pum)=TemplateProcessor.renderTemplateDetailed(exp,resolvedTarget,selectedIndex,propArr,theme,font,palette)
            resolvedTarget=updatedProps

            // The listener captures final, selectedIndex and resolvedTarget as they are now. Later
            // changes to the steps do not affect a button already built.
            val onClick: View.OnClickListener = View.OnClickListener { view ->
               handleCopyClick(
                   actionType,
                   resolvedTarget,
                   activity,
                   final,
                   copyButton,
                   interactionViewArray,
                   exp,
                   selectedIndex,
                   propArr,
                   theme,
                   font,
                   palette,
                   this,
                   fn,
                   modsJson,
                   lowerType,
                   box,
                   mods,
                   actionList,
                   index,
                   view
               )
            }


            // asset is "" when there was no asset to render, so this assignment also overwrites
            // the blank set above.
            if (asset != null) {
                copyButton.props.asset = asset
            }

            ExperienceScaler.scaleImageProperties(
                copyButton.props,
                activity,
                 gi
            )

            // Call the common rendering function
            CoroutineScope(Dispatchers.Main).launch {
                ImageRenderer(activity,copyButton, fontSelector, onClick,this@KinesysUiBuilder)
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e,  StringBuilder("Copy Ui "), "KINESYS")
        }
    }
    /**
     * Same pipeline as createCopyUi, but the click listener is only attached when onClicks exists.
     * A null stone is passed on to resolveSelectedState rather than failing here.
     */
    fun createImageUi(
        imageSteps: JsonObject,
        propArr: JSONArray,
        stone: JSONObject?,
        fontIndex: Int?,
        imgIndex: Int?,
        vertical: Boolean,
        count: Int,
        exp: String,
        lowerType: String,
        box: String,
        mods: String,
        theme: JSONObject?,
        font: JSONObject?,
        palette: HashMap<String, String>,
        activity: Context,
        fontSelector: ViewGroup,
        actionList: Function5<String, String, String, String, String, Unit>,
        gi: Boolean,
        ind: Int
    ) {
        try {
            // Resolve the state index and the selected index from the state array and stone
            var selectedIndex = fontIndex

            // first is the state index. A non-null second overrides fontIndex for every template
            // render below.
            val selectedStates = resolveSelectedState(propArr, stone,fontIndex,imgIndex, imageSteps, count, vertical)
            val stateIndex = selectedStates.first
            selectedStates.second?.run { selectedIndex = this }



            Logger.log("Image","Image added $stateIndex")

            var final = imageSteps
            // Apply the props of the selected state
            if (stateIndex != 1) {
                final = TemplateProcessor.mergeStateProps(imageSteps, "pr_$stateIndex")
            }  else{
                final = imageSteps
            }
             final=TemplateProcessor.templateProps(exp, final,selectedIndex,propArr,theme,font,palette)
            // Extract asset and alt from the JSON
            val propsObject = final.getAsJsonObject("props")
            val assetElement = propsObject?.get("asset")
            val collector= if (propsObject != null && assetElement!=null  ) TemplateProcessor.renderTemplateDetailed(exp, assetElement.asString, selectedIndex,propArr,theme,font) else Pair("", "")
            val asset = collector?.first
            val alt = collector?.second

            val gson1 = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()

            val gson = GsonBuilder()
                .registerTypeAdapter(ImageProperties::class.java, ImagePropertiesDeserializer())
                .create()
            val imageButton = gson.fromJson(final, ImageComponent::class.java)
            // Register the component id
            addExperienceIds(imageButton.id)
            // The unmerged imageSteps must contain props.asset. An absent key makes get return
            // null and the call throws into the catch.
            if (imageSteps.getAsJsonObject("props").get("asset").isJsonNull) {
                imageButton.props.asset = ""
            }
            val jsonOriginal = JSONObject(final.toString())
            val propsJson = JsonUtils.getObject("props",jsonOriginal)
            val onClicksJsonObject = propsJson?.let { JsonUtils.getObject("onClicks",it) }
            val modsJson = onClicksJsonObject?.let { JsonUtils.getObject("vars",it)}
            val fn=onClicksJsonObject?.let { JsonUtils.getString("function",it)}
            val interactionViewArray = onClicksJsonObject?.let { JsonUtils.getObject("fwi",it)}

            Logger.log("InteractionViews", interactionViewArray.toString())
            val target: String? = onClicksJsonObject?.let { JsonUtils.getString("target",it)}
            val clickType=onClicksJsonObject?.let{JsonUtils.getInt("type",it)}
            // A null clickType, when there is no onClicks, maps to "UNKNOWN".
            val actionType =when(clickType){

                1->"NEXT_NUDGE"
                2-> "EXTERNAL_URL"
                3->"DEEP_LINK"
                4->"ROOT"
                5->"CLAIM"
                6->"CLOSE"
                7->"EVENT"
                8->"CB"
                9->"NOTHING"
                10->"STREAK_REPAIR"
                11->"SUBMIT_FORM"
                else -> {
                    "UNKNOWN"
                }

            }
           // Click handler, only set when onClicks is present
            val rawTarget=target?:""
            // Rendered even without onClicks, but then the result is unused because onClick is
            // null.
            val (updatedProps,pum1)=TemplateProcessor.renderTemplateDetailed(exp,rawTarget,selectedIndex,propArr,theme,font,palette)
             val resolvedTarget=updatedProps

            // The listener closes over final, selectedIndex and the raw onClicks object as they
            // were when the image was built.
            val onClick: View.OnClickListener? = if (onClicksJsonObject != null) View.OnClickListener { view ->
                handleTargetClick(
                    actionType,
                    resolvedTarget,
                    final,
                    interactionViewArray,
                    exp,
                    selectedIndex,
                    propArr,
                    theme,
                    font,
                    palette,
                    this,
                    fn,
                    modsJson,
                    lowerType,
                    box,
                    mods,
                    onClicksJsonObject,
                    actionList,
                    imageButton,
                    ind,
                    view
                )
            }

            else null

            val finalOnClick = if (onClicksJsonObject == null) null else onClick

            if (asset != null) {
                imageButton.props.asset = asset
            }

            // ImageViewBuilder receives the scaled properties returned here, not
            // imageButton.props.
            val updatedImageProperties = ExperienceScaler.scaleImageProperties(
                imageButton.props,
                activity,
                gi
            )


            // Call the common rendering function
            CoroutineScope(Dispatchers.Main).launch {
                ImageViewBuilder(updatedImageProperties, activity,imageButton,fontSelector, finalOnClick,this@KinesysUiBuilder)
            }
        } catch (e: Exception) {
            ExceptionLogger.logException(e, StringBuilder("Image Ui "), "KINESYS")
        }
    }


}
