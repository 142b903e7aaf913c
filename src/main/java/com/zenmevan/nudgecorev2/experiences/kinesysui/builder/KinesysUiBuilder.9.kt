package com.zenmevan.nudgecorev2.experiences.kinesysui.builder

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.zenmevan.nudgecorev2.core.ExceptionLogger
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerProperties
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ContainerPropertiesDeserializer
import com.zenmevan.nudgecorev2.experiences.kinesysui.model.ImageComponent
import com.zenmevan.nudgecorev2.experiences.kinesysui.utils.TemplateProcessor
import com.zenmevan.nudgecorev2.utility.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds Kinesys UI components from JSON and handles share, copy and target clicks. Shared state
 * such as the container and the two config objects is passed into every interaction call.
 */
class KinesysUiBuilder {
    var container: ViewGroup? = null

    var variables: HashMap<String, String> = hashMapOf()
    var experienceId = ""
    var currentTag = ""
    var rootId: String = ""
    var currentId: String = ""
    var actionArray: JSONArray = JSONArray()
    var rootJson = JSONObject()
    var onDismiss: () -> Unit = {}
    private val pendingIds = ArrayList<String>()
    private val handler = Handler(Looper.getMainLooper())
    var configJson: JSONObject = JSONObject()
    var configJson2: JSONObject = JSONObject()


    private var flatMap = JSONObject()

    init {
        // After a delay, logs the collected view entries and the entry with the greatest value
        CoroutineScope(Dispatchers.IO).launch {
            delay(1500L)
            Logger.log("ViewEntry", variables.toString())
            // Values are strings, so this picks the lexicographically greatest one, not the
            // numerically largest ("9" beats "10"). It is null when the map is empty.
            val maxEntry = variables.entries.maxByOrNull { it.value }
            Logger.log("ViewEntry Size", variables.keys.size.toString())
            Logger.log("ViewEntry Max", maxEntry.toString())
        }
    }


    /**
     * Resolves the current state, applies it and templates the stepper JSON, then parses it and
     * schedules a ContainerRenderJob on the main thread. Failures before the launch are logged and
     * nothing is rendered.
     */
    fun renderStepper(
        json: JsonObject,
        interactions: JSONArray?,
        store: JSONObject?,
        index1: Int?,
        index2: Int?,
        autoIncrementFlag: Boolean,
        rawJsonArr: Int,
        targetId: String?,
        globalData: JSONObject?,
        data: JSONObject?,
        storeVars: HashMap<String, Any>?,
        context: Context,
        parentContainer: ViewGroup,
        onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onMarkDone: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onNavigate: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onSwipeStart: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onSwipeEnd: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onRepeatEach: (Any?, Any?, Any?, Any?, Any?) -> Unit,
        onQuizSubmit: (Any?, Any?, Any?, Any?, Any?, Any?) -> Unit,
        onDismiss: (() -> Unit)?,
        dataIndex: Int?,
        useRawIndex: Boolean,
        disableTemplates: Boolean,
        textJson: JSONObject?,
        textChange: JSONObject?,
        stepperIndex: Int?
    ) {


        try {



            // The first value selects which state's props are merged in. The second value, when
            // present, replaces the raw index.
            val unstableState = resolveSelectedState(interactions, store, index1, index2, json, rawJsonArr, autoIncrementFlag)
            var size = unstableState.first
            val storeIndex = unstableState.second
            var rawIndex = index1

            // A non-null index from the resolved state overrides index1 for templating and
            // rendering.
            if (storeIndex != null) {

                rawIndex = storeIndex


            }


            Logger.log("Step", "Step added")
            val tempJsonString = json.toString();
            Logger.log("Stepper in Actual", tempJsonString);
            var tempJson = json;
            // A size of 1 renders the base JSON unchanged. Any other size merges the state props
            // stored under "pr_" plus the size, so a size of 3 reads "pr_3".
            if(size != 1) {
                tempJson = TemplateProcessor.mergeStateProps(json, "pr_" + size);
                Logger.log("Stepper in if", tempJson.toString() + size);
            } else {
                tempJson = json;
                Logger.log("Stepper in else", tempJson.toString() + size);
            }

            val beta = TemplateProcessor.templateProps(
                targetId,
                tempJson,
                rawIndex,
                interactions,
                globalData,
                data,
                storeVars
            )

            // Both components are parsed separately from the same templated JSON. The scaling step
            // below then touches only preRenderFixComponent's props, and stepperComponent keeps
            // the unscaled values.
            val stepperComponent = GsonBuilder()
                .registerTypeAdapter(
                    ContainerProperties::class.java,
                    ContainerPropertiesDeserializer()
                )
                .create()
                .fromJson(
                    beta,
                    ContainerComponent::class.java
                )

            val preRenderFixComponent = GsonBuilder()
                .registerTypeAdapter(ContainerProperties::class.java, ContainerPropertiesDeserializer())
                .create()
                .fromJson(
                    beta,
                    ContainerComponent::class.java
                )

            enqueue(preRenderFixComponent.id);

            Logger.log("stepperComponent",stepperComponent.toString())

            Logger.log("stepperComponent",preRenderFixComponent.toString())


            // Scaling runs on the calling thread, before the render job starts.
            com.zenmevan.nudgecorev2.experiences.kinesysui.utils.ExperienceScaler.scaleContainerProperties(preRenderFixComponent.props, context, useRawIndex)
            val localData = data
            val localStoreVars = storeVars
                // Rendering is launched on the main thread and runs after this method returns. An
                // exception thrown inside the job is not caught by the surrounding try.
                CoroutineScope(Dispatchers.Main).launch {

                        ContainerRenderJob(
                        context,
                        stepperComponent,
                        json,
                        preRenderFixComponent,
                        parentContainer,
                        size,
                        rawIndex,
                        stepperIndex,
                        onSwipeStart,
                        disableTemplates,
                        this@KinesysUiBuilder,
                        useRawIndex,
                        localStoreVars,
                        textJson,
                        textChange,
                        localData,
                        onDismiss,
                        globalData,
                        onItemTap,
                        onMarkDone,
                        onNavigate,
                        onSwipeEnd,
                        onRepeatEach,
                        onQuizSubmit,
                        dataIndex,
                        autoIncrementFlag,
                        rawJsonArr
                    )

                }
        } catch (e: Exception) {
            // Any failure in state resolution, templating or parsing ends here, and nothing is
            // added to parentContainer.
            ExceptionLogger.logException(e, StringBuilder("Step Ui "), "KINESYS");
        }


    }


    /**
     * Order: interactions, custom data, task data, then the CTA click event. onItemTap follows
     * only when globalData is present, and the system share chooser opens last.
     */
    fun handleShareClick(ctype: String, target: String, src: JsonObject, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, Any>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, globalData: JSONObject?, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, Shareprops: ImageComponent, currentIndex: Int, context: Context, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        var componentName = "NOT AVAILABLE";
        val props = src.getAsJsonObject("props");
        if (props != null) {
            // The widget name falls back to "NOT AVAILABLE" when props or props.name is missing.
            componentName = props.get("name")?.asString ?: componentName;
        }
        if (textFormat != null) {
            InteractionHandler.handleInteractions(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, container);
        }
        InteractionHandler.handleCustomData(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHandler.handleTaskData(campaignId, textFormatProperties);
        }
        var componentId = "";
        // A missing id is reported as an empty WIDGET_ID.
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        if (globalData != null) {
            // "SHARE_INTENT" is passed in the target slot in place of the click target.
            onItemTap(Shareprops.id, ctype, "SHARE_INTENT", currentIndex, Shareprops.props.closeRoot);
        }
        Log.d("Share", "Share Intent Triggered "+ Shareprops.props.shareText)
        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.putExtra(Intent.EXTRA_TEXT, Shareprops.props.shareText)
        shareIntent.type = "text/plain"
        context.startActivity(Intent.createChooser(shareIntent, "Share via"))
    }

    /**
     * Same reporting flow as the share click. The templated copy text is written back into props
     * before the clip is built, so a missing copyText copies an empty string.
     */
    private fun handleCopyClick(ctype: String, target: String, context: Context, src: JsonObject, props: ImageComponent, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, Any>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, currentIndex: Int, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
        val propsJson = src.getAsJsonObject("props");
        val copyText = propsJson?.get("copyText")?.asString;
        val (templatedCopyText, eventData) = if(copyText != null) {
            TemplateProcessor.templateText(
                campaignId,
                copyText,
                c_Index,
                interactions,
                store,
                data
            )
        } else {
            Pair("", "");
        }
        props.props.copyText = templatedCopyText;
        val clip = ClipData.newPlainText("Copied To Clipboard", props.props.copyText);
        var componentName = "NOT AVAILABLE";
        val props1 = src.getAsJsonObject("props");
        if (props1 != null) {
            componentName = props1.get("name")?.asString ?: componentName;
        }
        if (textFormat != null) {
            InteractionHandler.handleInteractions(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, this.container);
        }
        InteractionHandler.handleCustomData(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHandler.handleTaskData(campaignId, textFormatProperties);
        }
        var componentId = "";
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        // onItemTap always fires here, whatever globalData holds, and it runs before the clip
        // reaches the clipboard.
        onItemTap(props.id, "COPY_INTENT", props.props.copyText!!, currentIndex, props.props.closeRoot);
        clipboard.setPrimaryClip(clip)
        val props3 = src.getAsJsonObject("props");
        val toastText = props3?.get("toastMessage")?.asString;
        // The toast text is templated the same way as the copy text. A missing toastMessage
        // becomes an empty string.
        val (templatedToastText, eventData2) = if(toastText != null) {
            TemplateProcessor.templateText(
                campaignId,
                toastText,
                c_Index,
                interactions,
                store,
                data
            )
        } else {
            Pair("", "");
        }
        props.props.toastMessage = templatedToastText;
        Logger.log("Copy Button Clicked", "Here")
        // The toast shows only when showToast is exactly true. Null counts as off.
        if(props.props.showToast == true) {
            Toast.makeText(context, props.props.toastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports the click the same way as the share and copy paths but starts no system intent.
     * onItemTap receives the real target, and only when globalData is present.
     */
    fun handleTargetClick(ctype: String, target: String, src: JsonObject, textFormat: JSONObject?, campaignId: String, c_Index: Int?, interactions: JSONArray?, store: JSONObject?, data: JSONObject?, storeVars: HashMap<String, Any>, eventKey: String?, textFormatProperties: JSONObject?, campaignName: String, displayId: String, displayName: String, globalData: JSONObject?, onItemTap: (Any?, Any?, Any?, Any?, Any?) -> Unit, props: ImageComponent, currentIndex: Int, v: View) {
        var Variables = HashMap<String, Any?>();
        Variables["CLICK_TYPE"] = ctype;
        Variables["TARGET"] = target.toString();

        var componentName = "NOT AVAILABLE";
        val props1 = src.getAsJsonObject("props");
        if (props1 != null) {
            componentName = props1.get("name")?.asString ?: componentName;
        }
        if (textFormat != null) {
            InteractionHandler.handleInteractions(textFormat, campaignId, c_Index, interactions, store, data, storeVars, ctype, configJson, configJson2, this.container);
        }
        InteractionHandler.handleCustomData(campaignId, storeVars, eventKey);
        if (textFormatProperties != null) {
            InteractionHandler.handleTaskData(campaignId, textFormatProperties);
        }
        var componentId = "";
        if (src.get("id") != null) {
            componentId = src.get("id")?.asString ?: componentId;
        }
        Variables["CAMPAIGN_ID"] = campaignId;
        Variables["CAMPAIGN_NAME"] = campaignName;
        Variables["DISPLAY_ID"] = displayId;
        Variables["DISPLAY_NAME"] = displayName;
        Variables["WIDGET_NAME"] = componentName;
        Variables["WIDGET_ID"] = componentId;
        NudgeGlobalCallbackManager.dispatchEvent(NudgeUICallback(NCM.NUDGE_COMPONENT_CTA_CLICK.name, Variables));
        if(globalData != null) {
            onItemTap(props.id, ctype, target, currentIndex, props.props.closeRoot);
        }
    }


}
