/*
 * Shows a single survey question screen from JSON payloads and reports each user action as events
 * and as a server submit. It needs three arguments: the campaign payload, the display payload and
 * an idempotent key. onCreateView picks a variant and its first widget from the display payload,
 * merges it with its "fwi" entry and parses the "props" into a SurveyQuestion. It then adds the
 * matching question widget and, if allowed, a Skip label. Close, Skip and a widget's
 * onAnswerSelected callback each build an event map and a one-item JSONArray payload, dispatch
 * through NudgeGlobalCallbackManager and send the payload with submitResponse under the same
 * idempotent key.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.databinding.FragmentSurveyBinding
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.kinesysui.components.BorderDrawable
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.experiences.survey.model.enums.SURVEY_WIDGETS
import com.zenmevan.nudgecorev2.experiences.survey.widgets.MoodboardWidget
import com.zenmevan.nudgecorev2.experiences.survey.widgets.RatingView2
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SelectionListener
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionView
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionView2
import com.zenmevan.nudgecorev2.experiences.survey.widgets.SurveyQuestionWidget
import com.zenmevan.nudgecorev2.experiences.survey.widgets.ThankYouWidget
import com.zenmevan.nudgecorev2.experiences.survey.widgets.ThumbsRatingView
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.utility.ColorUtils
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import org.json.JSONArray
import org.json.JSONObject

class SurveyFragment : Fragment(), SelectionListener {

    /**
     * Campaign payload from the "completeTask" argument; its "id" and "vars.s_title" fill the
     * event maps, and its "id" is the first argument of every submitResponse call.
     */
    lateinit var completeJson: String
    /**
     * Display payload; the code reads "id", "name", "type", "variant_id", "variant_index",
     * "variants" and "fwi" from it, parsing the string again at each use.
     */
    lateinit var rootJson: String

    /**
     * Built in onCreateView and attached below the question only when skipOption is true; tapping
     * it submits a SKIPPED action.
     */
    private lateinit var skippedTextView: TextView

    /**
     * Sent with every submitResponse call from this fragment, whether the action is dismiss, skip
     * or answer.
     */
    private lateinit var idempotentKey: String



    /**
     * Assigned in both onCreate and onCreateView; the one inflated in onCreateView supplies the
     * returned root and the containers the widgets go into.
     */
    internal lateinit var binding: FragmentSurveyBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Logger.log("modal", "called onCreate for modal")
        binding = FragmentSurveyBinding.inflate(layoutInflater)
        // A missing argument becomes the text "null", because toString() is called on the null
        // result. Parsing that text as a JSONObject later throws.
        completeJson = arguments?.getString("completeTask").toString()
        rootJson = arguments?.getString("rootJson").toString()
        idempotentKey = arguments?.getString("idempotent_key").toString()

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Logger.log("modal", "called onCreateView for modal")
        binding = FragmentSurveyBinding.inflate(inflater)

        // The Skip label is created with the fragment's own context, while the question widgets
        // get the themed context1. The padding and margin values are in pixels.
        val view = TextView(context)
        view.setText("Skip")
        view.setTextSize(14f)

        view.setPadding(15, 15, 15, 15)

        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.gravity = Gravity.CENTER
        layoutParams.topMargin = 10
        layoutParams.bottomMargin = 30
        view.layoutParams = layoutParams

        skippedTextView = view

        // The !! throws if NudgeSessionData.context has not been set. That happens before any
        // widget is built.
        val context1 = ContextThemeWrapper(
            NudgeSessionData.context!!,
            R.style.MyLibraryTheme
        )

        // Falls back to Fullscreen when the display payload has no "type".
        var displayType = JSONObject(rootJson).let { JsonUtils.getInt("type", it) }
            ?: DISPLAY_TYPE.Fullscreen.value

        if (displayType == DISPLAY_TYPE.Fullscreen.value) {


        } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {



        } else if (displayType == DISPLAY_TYPE.Modal.value) {

        }


        // Picks which entry of "variants" is shown; when "variant_index" is missing, the first
        // variant is used.
        val displayVariantCode: Int =
            JSONObject(rootJson).let { JsonUtils.getInt("variant_index", it) } ?: 0
        // Resolves variants[variant_index].widgets[0]. For example, variant_index 1 takes the
        // first widget of the second variant. The two !! throw if "variants" or "widgets" is
        // missing or the index is out of range.
        val displayID = JSONObject(rootJson).let { JsonUtils.getArray("variants", it) }?.let {
            JsonUtils.getObjectAt(
                it,
                displayVariantCode
            )
        }?.let { it1 ->
            JsonUtils.getArray(
                "widgets",
                it1
            )
        }!!.let {
            JsonUtils.getObjectAt(
                it,
                0
            )
        }!!
        // When the widget has no "id", the fallback "-1" is used as the key into "fwi".
        val widgetId = JsonUtils.getString("id", displayID) ?: "-1"

        // The widget's entry in the "fwi" map is merged with the display widget from the chosen
        // variant. If either lookup fails, the display widget itself is used, so its own "props"
        // are read.
        val mutatedJsonObj = JsonUtils.getObject(
            widgetId,
            JsonUtils.getObject("fwi", JSONObject(rootJson)) ?: JSONObject()
        )?.let {
            JsonKeyMapper.mergeVariant(
                displayID,
                it
            )
        } ?: displayID


        // Both this and the type lookup below read the same merged "props" object. Gson fills the
        // SurveyQuestion fields from it, such as roundness, bgColor, asset, skipOption and the
        // question text.
        val currentObject = JsonUtils.getObject("props", mutatedJsonObj)

        Logger.log("SurveyFragment", "currentObject: $currentObject")

        val gso = Gson()


        val surveyQuestion: SurveyQuestion = gso.fromJson("$currentObject", SurveyQuestion::class.java)


        // Corner radius for the root background; it is 0 (square corners) when roundness is
        // absent.
        val radiusKI: Int = surveyQuestion.roundness ?: 0

        val borderDrawable = BorderDrawable(
            0f,
            0f,
            0f,
            0f,
            0,
            radiusKI.toFloat(),
            0,
            ColorUtils.parseColorOrDefault(surveyQuestion.bgColor),
            100
        )

        binding.rootLayout.background = borderDrawable


        // A background asset is applied by a global layout listener, so the work runs once the
        // root layout has been laid out.
        if(!surveyQuestion.asset.isNullOrEmpty()){
            val listener = BackgroundLayoutListener(
                this,
                surveyQuestion,
                context1
            )

            binding.rootLayout.viewTreeObserver.addOnGlobalLayoutListener(listener)

        }



        // The !! throws if the merged widget has no "props". Any type that matches no branch below
        // leaves the survey container empty.
        val type = JsonUtils.getInt(
            "type",
            JsonUtils.getObject("props", mutatedJsonObj)!!
        )
        // Each question branch records questionType and questionName in the companion object,
        // where the skip and answer handlers read them. The branch adds its widget with this
        // fragment as the SelectionListener.
        if (type == SURVEY_WIDGETS.SINGLE_CORRECT_QUESTION.value) {
            questionType = SURVEY_WIDGETS.SINGLE_CORRECT_QUESTION.name
            questionName = surveyQuestion.question?.text ?: ""
            val surveyQuestionView = SurveyQuestionView2(context1, surveyQuestion, this)
            binding.surveyContainer.addView(surveyQuestionView)
            // The same Skip label is added at most once, after the question widget, so it appears
            // beneath it.
            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }


        } else if (type == SURVEY_WIDGETS.MULTIPLE_CORRECT_QUESTION.value) {
            questionType = SURVEY_WIDGETS.MULTIPLE_CORRECT_QUESTION.name
            questionName = surveyQuestion.question?.text ?: ""

            val surveyQuestionView = SurveyQuestionView(context1, surveyQuestion, this)
            binding.surveyContainer.addView(surveyQuestionView)

            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }




        } else if (type == SURVEY_WIDGETS.RATING.value) {
            questionType = SURVEY_WIDGETS.RATING.name
            questionName = surveyQuestion.question?.text ?: ""

            val ratingView2 = if (NudgeSessionData.context != null) {
                RatingView2(
                    context1, surveyQuestion, this
                )
            } else {
                null
            }

            binding.surveyContainer.addView(ratingView2)


            val showSkip = surveyQuestion.skipOption
            if(showSkip==true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }
        } else if (type == SURVEY_WIDGETS.MOOD_SCALE.value) {
            questionType = SURVEY_WIDGETS.MOOD_SCALE.name
            questionName = surveyQuestion.question?.text ?: ""

            val moodboardWidget = if (NudgeSessionData.context != null) {
                MoodboardWidget(
                    context1, surveyQuestion, this
                )
            } else {
                null
            }

            binding.surveyContainer.addView(moodboardWidget)

            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }
        } else if (type == SURVEY_WIDGETS.LIKE_DISLIKE.value) {
            questionType = SURVEY_WIDGETS.LIKE_DISLIKE.name
            questionName = surveyQuestion.question?.text ?: ""

            val thumbsRatingView = if (NudgeSessionData.context != null) {
                ThumbsRatingView(context1, surveyQuestion, this)
            } else {
                null
            }

            binding.surveyContainer.addView(thumbsRatingView)



            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }
        } else if (type == SURVEY_WIDGETS.COMMENT.value) {
            questionType = SURVEY_WIDGETS.COMMENT.name
            questionName = surveyQuestion.question?.text ?: ""

            val surveyQuestionView = SurveyQuestionWidget(context1, surveyQuestion, this)
            binding.surveyContainer.addView(surveyQuestionView)

            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }


        } else if (type == SURVEY_WIDGETS.THANK_YOU_SCREEN.value) {

            val surveyThankYouView = if (NudgeSessionData.context != null) {
                ThankYouWidget(context1, surveyQuestion, this)
            } else {
                null
            }

            binding.surveyContainer.addView(surveyThankYouView)


            val showSkip = surveyQuestion.skipOption
            if(showSkip == true){
                skippedTextView.setTextColor(ColorUtils.parseColorOrDefault(surveyQuestion.secondaryColor))
                binding.surveyContainer.addView(skippedTextView)
            }
        }


    
        // Sends two UI events and then a dismiss submit. The dismiss event carries the campaign
        // id, name and display type. The same map then gains the session counters and responses
        // and goes out as NUDGE_SURVEY_SUBMIT.
        binding.close.setOnClickListener {
            Logger.log("Survey cross", "close clicked1")
            onDestroy()
            Log.d("Survey cross", "surveyDismiss called")
            val callbackArg1 = HashMap<String, Any>()

            // If the campaign has no "id", the value becomes the text "null".
            val campaignId = JSONObject(completeJson).let { JsonUtils.getString("id", it) }.toString()

            callbackArg1["CAMPAIGN_ID"] = campaignId


            val vars = JSONObject(completeJson).let {
                JsonUtils.getObject(
                    "vars",
                    it
                )
            }


            val campaignName = vars?.let { JsonUtils.getString("s_title", it) }.toString()
            callbackArg1["CAMPAIGN_NAME"] = campaignName

            val displayType = JSONObject(rootJson).let {
                JsonUtils.getInt(
                    "type",
                    it
                )
            }
            // Display types other than these four values leave DISPLAY_TYPE out of the map.
            if (displayType == DISPLAY_TYPE.Fullscreen.value) {
                callbackArg1["DISPLAY_TYPE"] = "FULLSCREEN"
            } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {
                callbackArg1["DISPLAY_TYPE"] = "BOTTOMSHEET"
            } else if (displayType == DISPLAY_TYPE.Modal.value) {
                callbackArg1["DISPLAY_TYPE"] = "MODAL"
            } else if (displayType == DISPLAY_TYPE.Floater.value) {
                callbackArg1["DISPLAY_TYPE"] = "FLOATER"
            }
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_EXPERIENCE_DISMISS.name, callbackArg1
                )
            )

            callbackArg1["TOTAL_QUESTIONS"] = NudgeSessionData.totalQuestions
            callbackArg1["SKIPED_QUESTIONS"] = NudgeSessionData.skippedQuestions
            callbackArg1["ANSWERED_QUESTIONS"] = NudgeSessionData.answeredQuestions

            // An empty map is sent when no responses have been recorded in the session.
            callbackArg1["RESPONSES"] = NudgeSessionData.survey_responses ?: HashMap<String, Any>()

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_SURVEY_SUBMIT.name,
                    callbackArg1
                )
            )
            
            
            
            Logger.log("SurveyJordan", " surveyDismiss called")
            val jsonArray = JSONArray()
            val currentObject = HashMap<String, Any>()

            currentObject["root_id"] = JSONObject(rootJson).getString("id")
            // getString throws if "variant_id" is missing, and toInt throws if it is not an
            // integer string.
            val variantId = JSONObject(rootJson).getString("variant_id").toInt()

            currentObject["variant_id"] = variantId
            // Dismiss carries no answers and, unlike skip and answer, no widget_id.
            currentObject["answers"] = JSONArray()
            currentObject["action"] = ACTIONS.DISMISSED.value
            

            val jObj = JSONObject()
            // Only List values are wrapped in a JSONArray; the org.json JSONArray values built
            // here are put as they are.
            for ((key, value) in currentObject) {
                if (value is List<*>) {
                    jObj.put(key, JSONArray(value))
                } else {
                    jObj.put(key, value)
                }
            }
            jsonArray.put(jObj)

            // The internal DISMISS_BOTTOMSHEET event is dispatched before the dismiss payload is
            // submitted.
            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeInternalCallback(
                    "DISMISS_BOTTOMSHEET", null
                )
            )
            // SurveyCloseCallback handles the reply. The idempotent key passed in the arguments
            // goes with every submit from this fragment.
            NudgeCentralRepository.requireInstance()?.submitResponse(
                JSONObject(completeJson).getString("id"),
                payload = jsonArray,
                cb = SurveyCloseCallback(),
                idempotentKey,
                true
            )
        }
        // Keeps taps on the survey body from reaching the views behind it
        binding.rootLayout.setOnClickListener {
        
        }

        // The skip counter is raised first, so it is counted even if a later lookup throws. Skip
        // records a SKIPPED payload and an event, then submits.
        skippedTextView.setOnClickListener {
            NudgeSessionData.skippedQuestions++
            val jsonArray = JSONArray()
            val currentObject = HashMap<String, Any>()

            currentObject["root_id"] = JSONObject(rootJson).getString("id")
            val variantId = JSONObject(rootJson).getString("variant_id").toInt()

            currentObject["variant_id"] = variantId
            val selectedVariant = JSONObject(rootJson).let { JsonUtils.getArray("variants", it) }?.let {
                JsonUtils.getObjectAt(
                    it,
                    JsonUtils.getInt("variant_index", JSONObject(rootJson)) ?: 0
                )
            }
            // The widget id here comes from the variant chosen by variant_index, as in
            // onCreateView.
            val widgetId  = JsonUtils.getString(
                "id",
                JsonUtils.getObjectAt(
                    selectedVariant?.let { JsonUtils.getArray("widgets", it) }!!,
                    0
                )!!
            )!!

            currentObject["widget_id"] = widgetId
            currentObject["answers"] = JSONArray()
            // A skip is sent with an empty answers array and the SKIPPED action.
            currentObject["action"] = ACTIONS.SKIPPED.value

            val jObj = JSONObject()
            for ((key, value) in currentObject) {
                if (value is List<*>) {
                    jObj.put(key, JSONArray(value))
                } else {
                    jObj.put(key, value)
                }
            }
            jsonArray.put(jObj)
            
            val callbackArg1 = HashMap<String, Any>()

            val campaignId  =
                JSONObject(completeJson).let { JsonUtils.getString("id", it) }.toString()

            callbackArg1["CAMPAIGN_ID"] = campaignId


            val vars = JSONObject(completeJson).let {
                JsonUtils.getObject(
                    "vars",
                    it
                )
            }


            val campaignName = vars?.let { JsonUtils.getString("s_title", it) }.toString()
            callbackArg1["CAMPAIGN_NAME"] = campaignName
            
            // Unlike the dismiss handler, the skip event also carries the display id and name.
            callbackArg1["DISPLAY_ID"] = JSONObject(rootJson).let { JsonUtils.getString(
                "id",
                it
            ) }.toString()
            callbackArg1["DISPLAY_NAME"] = JSONObject(rootJson).let { JsonUtils.getString(
                "name",
                it
            ) }.toString()
            val displayType = JSONObject(rootJson).let {
                JsonUtils.getInt(
                    "type",
                    it
                )
            }
            if (displayType == DISPLAY_TYPE.Fullscreen.value) {
                callbackArg1["DISPLAY_TYPE"] = "FULLSCREEN"
            } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {
                callbackArg1["DISPLAY_TYPE"] = "BOTTOMSHEET"
            } else if (displayType == DISPLAY_TYPE.Modal.value) {
                callbackArg1["DISPLAY_TYPE"] = "MODAL"
            } else if (displayType == DISPLAY_TYPE.Floater.value) {
                callbackArg1["DISPLAY_TYPE"] = "FLOATER"
            }
            val answerObj = HashMap<String, Any>()
            answerObj["QUESTION_TYPE"] = questionType

            answerObj["QUESTION_NAME"] = questionName

            answerObj["RESPONSE"] = "SKIPPED"
            // The ANSWER map also carries the display id under "ID"; the answer path adds no such
            // key.
            answerObj["ID"] = JSONObject(rootJson).getString("id")

            callbackArg1["ANSWER"] = answerObj
            // Responses are keyed by the display id, so a later skip or answer for the same
            // display replaces this entry. Nothing is stored while survey_responses is null.
            NudgeSessionData.survey_responses?.put(JSONObject(rootJson).getString("id"), answerObj)

            NudgeGlobalCallbackManager.dispatchEvent(
                NudgeUICallback(
                    NCM.NUDGE_SURVEY_SUBMIT.name,
                    callbackArg1
                )
            )


            // Skip uses SurveyResponseCallback with this fragment, while close uses
            // SurveyCloseCallback with no fragment.
            NudgeCentralRepository.requireInstance()?.submitResponse(
                JSONObject(completeJson).getString("id"),
                payload = jsonArray,
                cb = SurveyResponseCallback(this),
                idempotentKey,
                true
            )
        }


        return binding.rootLayout
    }

    /**
     * Called by the question widgets, which were given this fragment as their SelectionListener.
     * It counts one answer each time it is called. It joins the answer strings with commas, for
     * example ["Good","Fast"] becomes "Good,Fast", and submits the raw array.
     */
    override fun onAnswerSelected(jsonArray: JSONArray?) {
        NudgeSessionData.answeredQuestions++
        Logger.log("choice", "$jsonArray")
        // Stays empty when jsonArray is null, but the !! on answers below then throws.
        var answersResult = ""
        jsonArray?.let {
            for (i in 0 until jsonArray.length()) {
                if (i > 0) answersResult += ","
                answersResult = answersResult.plus(it.getString(i))
            }
        }
        val jsonArray1 = JSONArray()
        
        val callbackArg = HashMap<String, Any>()

        val campaignId  =
            JSONObject(completeJson).let { JsonUtils.getString("id", it) }.toString()

        callbackArg["CAMPAIGN_ID"] = campaignId


        val vars = JSONObject(completeJson).let {
            JsonUtils.getObject(
                "vars",
                it
            )
        }


        val campaignName = vars?.let { JsonUtils.getString("s_title", it) }.toString()
        callbackArg["CAMPAIGN_NAME"] = campaignName

        // The answer event carries DISPLAY_ID but no DISPLAY_NAME.
        callbackArg["DISPLAY_ID"] = JSONObject(rootJson).let { JsonUtils.getString(
            "id",
            it
        ) }.toString()
        val displayType = JSONObject(rootJson).let {
            JsonUtils.getInt(
                "type",
                it
            )
        }
        if (displayType == DISPLAY_TYPE.Fullscreen.value) {
                callbackArg["DISPLAY_TYPE"] = "FULLSCREEN"
        } else if (displayType == DISPLAY_TYPE.Bottomsheet.value) {
                callbackArg["DISPLAY_TYPE"] = "BOTTOMSHEET"
        } else if (displayType == DISPLAY_TYPE.Modal.value) {
                callbackArg["DISPLAY_TYPE"] = "MODAL"
        } else if (displayType == DISPLAY_TYPE.Floater.value) {
                callbackArg["DISPLAY_TYPE"] = "FLOATER"
        }

        val answerObj = HashMap<String, Any>()
        answerObj["QUESTION_TYPE"] = questionType

        answerObj["QUESTION_NAME"] = questionName

        answerObj["RESPONSE"] = answersResult
        callbackArg["ANSWER"] = answerObj

        // Stored under the display id, replacing any earlier skip or answer for the same display.
        NudgeSessionData.survey_responses?.put(JSONObject(rootJson).getString("id"), answerObj)
        NudgeGlobalCallbackManager.dispatchEvent(
            NudgeUICallback(
                NCM.NUDGE_SURVEY_SUBMIT.name,
                callbackArg
            )
        )

        val currentObject = HashMap<String, Any>()
        currentObject["root_id"] = JSONObject(rootJson).getString("id")
        val variantId = JSONObject(rootJson).getString("variant_id").toInt()

        currentObject["variant_id"] = variantId
        val selectedVariant =
            JSONObject(rootJson).let { JsonUtils.getArray("variants", it) }?.let {
                JsonUtils.getObjectAt(
                    it,
                    JsonUtils.getInt("variant_index", JSONObject(rootJson)) ?: 0
                )
            }
        // As in the skip handler, the widget id is read from the variant chosen by
        // variant_index, and the !! calls throw if variants, widgets or the id are missing.
        val widgetId  = JsonUtils.getString(
            "id",
            JsonUtils.getObjectAt(
                selectedVariant?.let { JsonUtils.getArray("widgets", it) }!!,
                0
            )!!
        )!!

        currentObject["widget_id"] = widgetId
        // The widget's array is sent as it is, so the server gets each selected value as its own
        // element rather than the joined string.
        currentObject["answers"] = jsonArray!!
        // An answer is marked by an empty action, unlike the DISMISSED and SKIPPED values.
        currentObject["action"] = ""

        val jObj = JSONObject()
        for ((key, value) in currentObject) {
            if (value is List<*>) {
                jObj.put(key, JSONArray(value))
            } else {
                jObj.put(key, value)
            }
        }

        jsonArray1.put(jObj)
        
        // Answers use SurveySubmitCallback with this fragment, so the reply can act on the screen
        // that was answered.
        NudgeCentralRepository.requireInstance()?.submitResponse(
            JSONObject(completeJson).getString("id"),
            payload = jsonArray1,
            cb = SurveySubmitCallback(this),
            idempotentKey,
            true
        )
    }
    
    /**
     * Only logs after the normal teardown; the close handler also calls it directly before its
     * dispatches.
     */
    override fun onDestroy() {
        super.onDestroy()
        Logger.log("Survey cross", "onDestroy called")
    }

    /**
     * Holds shared question state and bitmap helpers that use no instance fields.
     */
    companion object {

        /**
         * Shared by every SurveyFragment. Set when a question widget is built and read when a skip
         * or answer event is built.
         */
        var questionType: String = ""

        var questionName: String = ""


        /**
         * Creates the fragment with the campaign payload, the display payload
         * and the idempotent key as its arguments.
         */
        fun newInstance(
            completeJson: String,
            rootJson: String,
            idempotentKey: String
        ): SurveyFragment {
            // The keys must match those read in onCreate; the campaign payload goes under
            // "completeTask".
            return SurveyFragment().apply {
                arguments = Bundle().apply {
                    putString("completeTask", completeJson)
                    putString("rootJson", rootJson)
                    putString("idempotent_key", idempotentKey)
                }
            }
        }

        /**
         * Draws an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN, which
         * keeps source pixels only where the mask is. For a 100x100 bitmap with radius 20, the
         * corners outside the 20-pixel arcs become transparent. The result is a new ARGB_8888
         * bitmap the same size as the input.
         */
        fun roundCorners(bitmap: Bitmap, radius: Float): Bitmap {
            val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(output)

            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())

            canvas.drawRoundRect(rect, radius, radius, paint)

            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            canvas.drawBitmap(bitmap, 0f, 0f, paint)

            return output
        }

        /**
         * Renders source into a new targetWidth x targetHeight bitmap, scaled uniformly and
         * centred. For example, with a 200x100 source and a 100x100 target, COVER uses max(0.5, 1)
         * = 1 and shifts dx by -50, cropping 50 pixels from each side. CONTAIN uses min(0.5, 1) =
         * 0.5, making it 100x50 with dy 25, leaving 25-pixel bands top and bottom.
         */
        fun scaleBitmap(
            source: Bitmap,
            targetWidth: Int,
            targetHeight: Int,
            scaleType: ScaleType,
            surveyQuestion: SurveyQuestion
        ): Bitmap {
            val width = source.width
            val height = source.height
            val matrix = Matrix()
            val scale = when (scaleType) {
                ScaleType.COVER -> {
                    val scaleX = targetWidth.toFloat() / width
                    val scaleY = targetHeight.toFloat() / height
                    maxOf(scaleX, scaleY)
                }

                ScaleType.CONTAIN -> {
                    val scaleX = targetWidth.toFloat() / width
                    val scaleY = targetHeight.toFloat() / height
                    minOf(scaleX, scaleY)
                }
            }

            // A negative offset, as with COVER, moves the image left or up so that the overflow is
            // cut evenly from both edges.
            val dx = (targetWidth - width * scale) / 2
            val dy = (targetHeight - height * scale) / 2

            // Scale comes before the translate, so dx and dy are in target pixels.
            matrix.postScale(scale, scale)
            matrix.postTranslate(dx, dy)

            val scaledBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(scaledBitmap)

            // Fill canvas with background color if contain is needed
            when (scaleType) {
                // Only CONTAIN can leave uncovered bands, so only it fills the canvas first with
                // the question's bgColor. Without a bgColor, the new bitmap stays transparent.
                ScaleType.CONTAIN -> {
                    surveyQuestion.bgColor?.let {
                        canvas.drawColor(ColorUtils.parseColorOrDefault(it))
                    }
                        ?: canvas.drawARGB(0, 0, 0, 0) // Fill with transparent color if no background color is set
                }
                else -> {}
            }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG))

            return scaledBitmap
        }
    }

    /**
     * Selects how scaleBitmap fits the source: COVER fills the whole target and may crop, while
     * CONTAIN shows the whole source and may leave bands.
     */
    enum class ScaleType {
        COVER, CONTAIN
    }



    /**
     * Returns null until the binding has been assigned, so callers can ask before onCreate without
     * a lateinit exception.
     */
    val container: FrameLayout?
        get() = if (::binding.isInitialized) binding.surveyRoot else null

}
