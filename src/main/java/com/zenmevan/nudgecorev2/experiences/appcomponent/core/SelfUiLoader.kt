package com.zenmevan.nudgecorev2.experiences.appcomponent.core

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.builder.KinesysUiBuilder
import com.zenmevan.nudgecorev2.experiences.utills.EventReporter
import com.zenmevan.nudgecorev2.models.CampaignData
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ScaleUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

internal fun AppComponentManager.loadSelfUI(
        campaignData: CampaignData,
        day: JSONObject,
        container: FrameLayout,
        label: String,
        rootTaskWidgetLatest: JSONObject?,
        apiDataArray: HashMap<String, String>?,
        placementId: ViewGroup
    ) {

        // Opened is reported before anything is parsed or rendered.
        EventReporter.reportOpened(campaignData.root.toString(), campaignData.completeJSON)
        
        Logger.log("height and width", day.toString())
        val event = HashMap<String, Any?>()

        // Hide the container until UI is fully loaded
        container.visibility = View.INVISIBLE

        val data = JSONObject(day.toString())
        
        val wid = JsonUtils.getObject("fwi", data)
        val wi = JsonUtils.getInt("variant_index", JSONObject(day.toString()))
        val wvi = JsonUtils.getInt("variant_id", JSONObject(day.toString()))
        val variantsArray = JsonUtils.getArray("variants", JSONObject(day.toString()))
        // A variant is picked only when variant_index lies in 0 until length, so index 3 with
        // three variants gives the empty object.
        val variants = if (wi != null && variantsArray != null && (0 until variantsArray.length()).contains(wi)) {
            // Use only the chosen variant, not the whole variants array
            JsonUtils.getObjectAt(variantsArray, wi)!!
        } else {
            JSONObject() // Empty variant when the index is missing or out of range
        }
        val variantWidgets = JsonUtils.getArray("widgets", variants)
        val vw = variantWidgets?.let { JsonUtils.getObjectAt(it, 0) }
        // Requires the variant's first widget to carry an id that keys an object in fwi, and fwi
        // itself to exist; otherwise the non-null assertions throw.
        val wio = JsonKeyMapper.mergeVariant(
            vw?.let { JsonUtils.getString("id", it) }?.let { JsonUtils.getObject(it, wid!!) }!!,
            JSONObject(vw.toString())
        )
        // Size keys are set only when props holds them, so a listener may get just the label.
        val num = JsonUtils.getObject("props", wio)?.let { JsonUtils.getInt("constHeight", it) }
        val num2 = JsonUtils.getObject("props", wio)?.let { JsonUtils.getInt("constWidth", it) }
        if (num != null) {
            // NudgeSessionData.context must be an Activity here and at render, or the cast throws.
            event["height"] = ScaleUtils.scaleHeight(num, NudgeSessionData.context as Activity, false)
        }
        if (num2 != null) {
            event["width"] = ScaleUtils.scaleWidth(num2, NudgeSessionData.context as Activity, false)
        }
        event["label"] = label
        // The size event goes out before rendering starts.
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeInternalCallback(
                "APP_COMPONENT_SIZE", event
            )
        )

        // A missing id or widget turns into the literal string "null" through toString, not a
        // Kotlin null; the same holds for s_title, componentId and iamNudgeID.
        val taskId = rootTaskWidgetLatest?.let { JsonUtils.getString("id", it) }.toString()
        val s_title = rootTaskWidgetLatest?.let { JsonUtils.getObject("vars", it) }
            ?.let { JsonUtils.getString("s_title", it) }.toString()
        val componentId =
            day?.let { JsonUtils.getString("id", it) }.toString()
        val iamNudgeID = JsonUtils.getString("name", day).toString()

        KinesysUiBuilder().render(
            variants.toString(),context = NudgeSessionData.context as Activity,
            container,
            JSONObject(campaignData.completeJSON),
            JSONObject(NudgeSessionData.taskStatus.get(campaignData.taskId)),
            null,
            { id, clicktype, target, actionId, _debug_neglect ->
                EventReporter.reportCtaClicked(campaignData.root.toString(), actionId, campaignData.completeJSON, id)
                // Every CTA handler reports the click first, then evaluates the target.
                clickEvaluter(target, clicktype, campaignData)
            },
            { id, clicktype, target, actionId, _debug_neglect ->
                EventReporter.reportCtaClicked(campaignData.root.toString(), actionId, campaignData.completeJSON, id)
                clickEvaluter(target, clicktype, campaignData)
            },
            { id, clicktype, target, actionId, _debug_neglect ->
                EventReporter.reportCtaClicked(campaignData.root.toString(), actionId, campaignData.completeJSON, id)
                clickEvaluter(target, clicktype, campaignData)
            },
            { containerId, clicktype,target,actionId, _debug_neglect -> // bubble1
                //Cta clicked events trigger
                EventReporter.reportCtaClicked(campaignData.root.toString(), actionId,campaignData.completeJSON,containerId)
                clickEvaluter(target,clicktype,campaignData)
            },
            { id, clicktype,target,actionId, _debug_neglect-> // help
                //Cta clicked events trigger
                EventReporter.reportCtaClicked(campaignData.root.toString(), actionId,campaignData.completeJSON,id)
                clickEvaluter(target,clicktype,campaignData)
            },
            { swipeId, clicktype,target,action_id, _debug_neglect -> // swp
                //Cta clicked events trigger
                EventReporter.reportCtaClicked(campaignData.root.toString(), action_id,campaignData.completeJSON,swipeId)
                clickEvaluter(target,clicktype,campaignData)
            },
            linkClick = null,
            null,
            false,
            true,
            apiData = apiDataArray,
            componentId = componentId,
            nudgeID = iamNudgeID,
            taskID = taskId,
            globalVariables = s_title,
            height = null,
            isInbound = false,
            onUiLoadComplete = {
            CoroutineScope(Dispatchers.Main).launch{

                // Show the container once the UI has loaded
                container.visibility = View.VISIBLE
            }
            },
            layoutInfo = wid,
            variantCase = false,
            currentJson = day,
        )

        // Placement waits 50 ms when platformEnum is not 1 and 10 ms when it is; with the extra 10
        // ms below, the first case adds the container about 60 ms after render starts.
        CoroutineScope(Dispatchers.IO).launch{

            Logger.log("ACMP", "-1")
            if (NudgeSessionData.platformEnum != 1) {
                Logger.log("Platform", NudgeSessionData.platform)

                delay(50L)
            } else {
                delay(10L)
            }
            Logger.log("ACMP", "0")


            CoroutineScope(Dispatchers.Main).launch{
                // Clearing first leaves the container as the only child, and detaches it if it was
                // already here, so addView does not meet a view that still has a parent.
                placementId.removeAllViews()
                if (NudgeSessionData.platformEnum != 1) {
                    delay(10L)
                }
                Logger.log("ACMP", "1")
                placementId.addView(container)
            }
        }
    }
