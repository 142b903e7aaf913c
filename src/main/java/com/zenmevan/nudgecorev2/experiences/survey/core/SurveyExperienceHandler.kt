/*
 * Runs a survey campaign as a sequence of roots. trigger turns the task details into an ordered
 * list of roots with ExperienceTreeBuilder and indexes them in the companion's shared state. It
 * then reports the open to listeners and to the server, and shows the first root. showRoot renders
 * whichever root currentRootId names: it picks a fullscreen, bottom-sheet or modal display task
 * from the root's type and builds the question from the first widget's props. Navigation comes
 * back through onEvent, which moves currentRootId to the event's next_root or to the next position
 * in allRoots and calls showRoot again, or removes the survey fragments on dismissal. All this
 * state lives in the companion, so every handler instance shares it, and trigger must run before
 * any navigation event so that the maps, allRoots and taskDetailsJson are filled.
 */
package com.zenmevan.nudgecorev2.experiences.survey.core

import android.content.Context
import android.util.Log
import android.widget.FrameLayout
import com.google.gson.Gson
import com.zenmevan.nudgecorev2.eventRegistery.NCM
import com.zenmevan.nudgecorev2.eventRegistery.NudgeCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.eventRegistery.NudgeUICallback
import com.zenmevan.nudgecorev2.experiences.UnifiedExperience.NudgeFragmentManager
import com.zenmevan.nudgecorev2.experiences.survey.model.SurveyQuestion
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UserDetails
import com.zenmevan.nudgecorev2.models.enums.ACTIONS
import com.zenmevan.nudgecorev2.models.enums.DISPLAY_TYPE
import com.zenmevan.nudgecorev2.repository.CampaignRouter
import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import com.zenmevan.nudgecorev2.repository.NudgeCentralRepository
import com.zenmevan.nudgecorev2.repository.NudgeExperience
import com.zenmevan.nudgecorev2.utility.ExperienceTreeBuilder
import com.zenmevan.nudgecorev2.utility.IdGenerator
import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.ResponseHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class SurveyExperienceHandler: NudgeExperience(), NudgeGlobalCallback {

    private val experienceType = 9

    /**
     * Holds the survey state for the whole process: trigger fills it, and showRoot and onEvent
     * read it, so a later trigger overwrites currentRootId, allRoots, taskDetailsJson and
     * idempotencyKey from the previous run.
     */
    companion object SurveyState {
        /**
         * Id of the root on screen or about to be shown, and the key into rootsById and
         * rootDetailsById; showRoot reads it when it runs, so it must be set first.
         */
        var currentRootId = ""
        private var unifiedExperience: NudgeFragmentManager? = null
        /**
         * Root JSON keyed by its "id"; trigger adds each built root, overwriting an entry with the
         * same id, and this class removes none.
         */
        val rootsById = HashMap<String, JSONObject>()
        /**
         * Each root's position in allRoots, which SKIPPED_ROOT uses to find the following root.
         */
        var rootDetailsById = HashMap<String, SurveyDetails>()
        var allRoots: ArrayList<JSONObject> = ArrayList()
        var taskDetailsJson: String = ""
        /**
         * Generated once per trigger; the same key goes with the OPENED submission and with every
         * fragment and display request of that run.
         */
        var idempotencyKey: String = ""

        /**
         * Lazily creates one shared NudgeFragmentManager on the first call and returns that same
         * instance afterwards; the bottom-sheet and modal branches of showRoot use it.
         */
        fun getOrCreateUnifiedExperience(): NudgeFragmentManager {
            if (unifiedExperience == null) {

                unifiedExperience = NudgeFragmentManager()
            }
            return unifiedExperience!!
        }

        /**
         * Lets code in the class and the companion call the instance's suspend showRoot; isLaunch
         * defaults to false.
         */
        private suspend fun SurveyExperienceHandler.showRootOn(
            taskDetailsJson: String, isLaunch: Boolean = false
        ) {
            showRoot(taskDetailsJson, isLaunch)
        }

        fun validateSurveyView(
            view: FrameLayout,
            displayType: DISPLAY_TYPE,
            surveyQuestion: SurveyQuestion,
        ): Unit {
        }

        /**
         * Reports that the survey opened: builds one answer object for the root and submits it
         * under the campaign id (the "id" of completeJson) with the given idempotency key.
         * rootJson must contain "id" and "variant_id", and its variant must have a widgets array,
         * or JSONObject or the !! operators throw.
         */
        fun sendOpenedAction(
            rootJson: String,
            completeJson: String,
            idempotentKey: String
        ) {

            val answerSingle = JSONArray()
            val map: MutableMap<String, Any> = HashMap()
            val rootId: String = (JSONObject(
                rootJson
            ).getString("id"))
            map["root_id"] = rootId
            val variantId: String = (JSONObject(
                rootJson
            ).getString("variant_id"))
            // variant_id is stored as an Int, so "3" becomes 3; a non-numeric string throws
            // NumberFormatException.
            map["variant_id"] = variantId.toInt()
            val variants = JSONObject(rootJson).let { JsonUtils.getArray("variants", it) }
            // Picks variants[variant_index] and falls back to index 0 when variant_index is
            // absent; variant_index 1, for example, selects the second variant.
            val variant = variants?.let { JsonUtils.getObjectAt(it, JsonUtils.getInt("variant_index", JSONObject(rootJson)) ?: 0) }
            val widgetId = variant?.let { JsonUtils.getArray("widgets", it) }
            // Only the variant's first widget is reported as widget_id.
            val widget = JsonUtils.getObjectAt(widgetId!!, 0)
            val wid = widget?.let { JsonUtils.getString("id", it) }
            map["widget_id"] = wid!!
            // answers stays empty because an OPENED action carries no answer.
            val answers = JSONArray()
            map["answers"] = answers
            map["action"] = ACTIONS.OPENED.value

            // Copies the map into the object sent as the single entry of answerSingle; answers is
            // already a JSONArray and is put as it is.
            val jsonObject = JSONObject()
            for ((key, value) in map) {
                if (value is List<*>) {
                    jsonObject.put(key, JSONArray(value))
                } else {
                    jsonObject.put(key, value)
                }
            }


            answerSingle.put(jsonObject)
            val repository = NudgeCentralRepository.requireInstance()
            repository?.submitResponse(
                JSONObject(completeJson).getString("id"),
                answerSingle,
                object : ResponseHandler {
                    override fun onSuccess(response: Response?) {
                        response?.let { res->

                            val responseBody = res.body?.string()
                            val responseJson = res.body?.let {
                                responseBody?.let { JSONObject(it) }
                            }

                            Logger.log("responseBody", responseJson.toString())
                            // next_root is only logged here; this callback does not change
                            // currentRootId.
                            val nextRoot = responseJson?.let { JsonUtils.getString("next_root", it) }
                            Logger.log("next Root", nextRoot.toString())


                            HashMap<String, Any>()
                        }
                    }

                    override fun onFailure(error: String) {
                    }
                }, idempotentKey
            )
        }

    }

    override fun copyWith(
        campaignId: String?,
        name: String?
    ): NudgeExperience? {
        return null
    }

    override fun getCallback(callback: CampaignRouter.NavigationListener?) {
    }

    override val id: String? = null

    override val token: String? = null

    override val type: Int get() = experienceType

    /**
     * Only NudgeInternalCallback events are handled; the three action checks are separate ifs, but
     * the action strings differ, so at most one branch runs per event.
     */
    override fun onEvent(event: NudgeCallback) {
        if (event is NudgeInternalCallback) {
            if (event.action == "NEXT_SURVEY_ROOT") {
                // A missing next_root gives an empty id; showRoot then returns early when
                // rootsById has no entry for it.
                currentRootId = event.data?.get("next_root")?.toString() ?: ""


                Logger.log("rootId", currentRootId.toString())
                // showRoot is a suspend function, so it runs in a new main-dispatcher coroutine
                // that reads taskDetailsJson when it runs; isLaunch false passes skipIfVisible =
                // false to the bottom-sheet and modal requests.
                CoroutineScope(Dispatchers.Main).launch {
                    val rootId = SurveyExperienceHandler.currentRootId
                    val roots = SurveyState.allRoots
                    val json = SurveyState.taskDetailsJson
                    showRootOn( json, false)
                }

            }
            // Skipping moves to the next root by position in allRoots, using the index stored in
            // rootDetailsById. After the last root there is none, and the survey has already been
            // dismissed. If currentRootId has no details entry, nextIndex!! throws.
            if (event.action == "SKIPPED_ROOT") {
                val rootDetails =  rootDetailsById[currentRootId]
                val currentIndex = rootDetails?.index

                val nextIndex = currentIndex?.plus(1)
                // Example: with three roots and the current one at index 2, nextIndex is 3,
                // getOrNull returns null and the method returns before logging.
                val nextRoot = allRoots.getOrNull(nextIndex!!) ?: return
                val nextId = JsonUtils.getString("id", nextRoot)
                // A next root without an "id" leaves currentRootId unchanged, and nothing is
                // shown.
                if (nextId != null) {
                    currentRootId = nextId
                    CoroutineScope(Dispatchers.Main).launch {
                        val rootId = SurveyExperienceHandler.currentRootId
                        val roots = SurveyState.allRoots
                        val json = SurveyState.taskDetailsJson
                        showRootOn(json, false)
                    }

                }


                // Logs the new id, or the unchanged one when the next root had no id.
                Logger.log("rootId", currentRootId.toString())
            }
            // The survey closed (close button, or no next root after the last answer or skip):
            // its container is removed as an internal close, which sends no second DISMISSED.
            if (event.action == "DISMISS_BOTTOMSHEET") {
                NudgeFragmentManager.removeExistingFragments()
            }

        }

    }

    /**
     * Wraps a value in a Ref.ObjectRef holder, which is the form the fullscreen and bottom-sheet
     * display tasks take for their task and root arguments.
     */
    private fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }

    /**
     * Renders the root named by currentRootId and does nothing if rootsById has no entry for it.
     * The question comes from the first widget of the root's selected variant, with the root's
     * "fwi" overrides merged in. Only Fullscreen, Bottomsheet and Modal types are shown; any other
     * type, Floater included, falls through without showing anything.
     */
    suspend fun showRoot(taskDetailsJson: String, isLaunch: Boolean) {

        val currentRoot = rootsById[currentRootId] ?: return

        val appearance = JsonUtils.getInt("type", currentRoot)

        // A root without variant_index uses its first variant.
        val variantIndex = JsonUtils.getInt("variant_index", currentRoot) ?: 0

        val variants = JsonUtils.getArray("variants", currentRoot)

        // widgets holds the selected variant object, not an array; its "widgets" array is read
        // next.
        val widgets = variants?.let { JsonUtils.getObjectAt(it, variantIndex) }

        val widgetsArray = variants?.let { widgets?.let { it1 -> JsonUtils.getArray("widgets", it1) } }


        // The variant must have at least one widget; otherwise the !! operators throw
        // NullPointerException.
        val widget = JsonUtils.getObjectAt(widgetsArray!!, 0)!!

        // The first widget is merged with its overrides from the root's "fwi" block, keyed by widget id
        val fwi = widget.let { JsonUtils.getString("id", it) }
        // A widget without an "id" looks up the key "-1", and a root without an "fwi" object uses
        // an empty one, so variable is null in that case.
        val fwiKey = fwi ?: "-1"
        val fwiBlockObj = JsonUtils.getObject("fwi", currentRoot) ?: JSONObject()
        val variable =
            JsonUtils.getObject(
                fwiKey, fwiBlockObj)


        // Without an "fwi" entry for this widget, mergedVariant is the widget itself, so its own
        // "props" are used.
        val mergedVariant = if(variable != null) {  JsonKeyMapper.mergeVariant(widget,variable) } else widget


        // appearance is the root's integer "type" compared against the DISPLAY_TYPE values; a
        // missing type is null and matches no branch.
        if (appearance == DISPLAY_TYPE.Fullscreen.value) {


            val questionType = SurveyFragment.questionType
            // Each branch builds the fragment from the task details, this root's JSON and the
            // run's idempotencyKey, then creates a display task that shows it.
            val fragmentFactory = SurveyFragment.newInstance(
                taskDetailsJson,
                currentRoot.toString(),
                idempotencyKey
            )

            // Fullscreen goes through NudgeFragmentManager's companion, while bottom sheet and
            // modal reuse the shared instance from getOrCreateUnifiedExperience.
            val surveyFullScreen = NudgeFragmentManager.showFullScreen(
                fragmentFactory,
                currentRootId,
                idempotencyKey
            )

            val props = JsonUtils.getObject("props", mergedVariant)
            // The merged props are deserialized into a SurveyQuestion with Gson and handed to the
            // display task.
            val surveyTypeFullscreen = Gson().fromJson(props.toString(), SurveyQuestion::class.java)

            // show() runs in a new main-dispatcher coroutine, so showRoot returns without waiting
            // for it.
            CoroutineScope(Dispatchers.Main).launch {
                SurveyBottomSheetDisplayTask(fragmentFactory, ref(surveyFullScreen), this@SurveyExperienceHandler, surveyTypeFullscreen, ref(currentRoot), taskDetailsJson).show()
            }

        } else if (appearance == DISPLAY_TYPE.Bottomsheet.value) {
            val questionType = SurveyFragment.questionType
            val fragmentFactory = SurveyFragment.newInstance(
                taskDetailsJson,
                currentRoot.toString(),
                idempotencyKey
            )

            val workflowState = getOrCreateUnifiedExperience()
            // skipIfVisible is true only for the first root shown by trigger, and false when
            // onEvent moves to another root.
            val surveyBottomSheetTask = workflowState.getSurveyBottomSheet(fragmentFactory, elementSerialId = idempotencyKey, skipIfVisible = isLaunch)


            val props = JsonUtils.getObject("props", mergedVariant)
            val surveyQuestion = Gson().fromJson(props.toString(), SurveyQuestion::class.java)



            CoroutineScope(Dispatchers.Main).launch {
                SurveyBottomSheetDelayedTask(fragmentFactory, ref(surveyBottomSheetTask), this@SurveyExperienceHandler, surveyQuestion, ref(currentRoot), taskDetailsJson).show()

            }

        } else if (appearance == DISPLAY_TYPE.Modal.value) {
            val questionType = SurveyFragment.questionType
            val fragmentFactory = SurveyFragment.newInstance(
                taskDetailsJson,
                currentRoot.toString(),
                idempotencyKey
            )

            val workflowState = getOrCreateUnifiedExperience()
            val surveyBottomSheetTask = workflowState.getSurveyModal(fragmentFactory, elementSerialId = idempotencyKey, skipIfVisible = isLaunch)
            val props = JsonUtils.getObject("props", mergedVariant)
            val surveyQuestion = Gson().fromJson(props.toString(), SurveyQuestion::class.java)


            CoroutineScope(Dispatchers.Main).launch {
                // Unlike the other two branches, this one passes the modal task to its display
                // task directly rather than through ref.
                SurveyModalDisplayTask(fragmentFactory, surveyBottomSheetTask, this@SurveyExperienceHandler, surveyQuestion, ref(currentRoot), taskDetailsJson).show()

            }

        }


    }


    /**
     * Starts a survey run. If a bottom sheet or modal is visible, it is removed and the run is set
     * up 300 ms later in a coroutine. Otherwise the run is set up at once, unless another nudge
     * fragment is visible, in which case nothing happens. Setup resets the session counters,
     * generates a new idempotency key, builds and indexes the roots, announces the open, sends
     * OPENED and shows the first root.
     */
    override fun trigger(
        context: Context?,
        campaignId: String?,
        campaignName: String?,
        version_id: Int?,
        event: String,
        taskDetails: JSONObject,
        containerDetails: JSONArray?, expDetailsJson: JSONObject?,
        flowPayload: HashMap<String, Any>?,
        userDetails: UserDetails,
        accountId: String?,
        optionalVariables: HashMap<String, Any>?
    ) {
        // Registering here lets onEvent receive the navigation and dismiss actions for this run.
        NudgeGlobalCallbackManager.registerListener(this)


        if (NudgeFragmentManager.hasBottomOrModalVisible()) {
            Log.d("SurveyUI", "SurveyUI: trigger: 1")

            NudgeFragmentManager.removeExistingFragments()
            // Rebuild the survey shortly after the visible fragments were removed
            CoroutineScope(Dispatchers.Main).launch {
                delay(300)
                Log.d("SurveyUI", "SurveyUI: trigger: delay")
                // Responses and counters restart for each run; totalQuestions is set to the number
                // of roots once the tree is built.
                NudgeSessionData.survey_responses = HashMap()
                SurveyState.idempotencyKey = IdGenerator.generate()
                NudgeSessionData.totalQuestions = 0
                NudgeSessionData.skippedQuestions = 0
                NudgeSessionData.answeredQuestions = 0
                val allRoots =
                    ExperienceTreeBuilder.buildTree(
                        taskDetails,
                        containerDetails,
                        expDetailsJson,
                        flowPayload
                    )

                // Each root is stored twice by id: its JSON for showRoot and its position for
                // SKIPPED_ROOT. Roots with ids a, b and c, for example, get indexes 0, 1 and 2.
                allRoots.forEachIndexed { index, root ->
                    SurveyState.rootsById[root.getString("id")] = root
                    SurveyState.rootDetailsById[root.getString("id")] = SurveyDetails(root, index)
                }

                NudgeSessionData.totalQuestions = allRoots.size
                // Throws if buildTree returned no roots. The first root is always where the
                // survey starts.
                var currentId = allRoots[0].getString("id")
                SurveyState.currentRootId = currentId


                val currentRoot = SurveyState.rootsById[SurveyState.currentRootId]
                val surveyUiMap: HashMap<String, Any> = HashMap()
                // A missing campaign id or title becomes the string "null", because toString is
                // called on a null value.
                surveyUiMap["CAMPAIGN_ID"] =
                    JsonUtils.getString("id", taskDetails).toString()
                surveyUiMap["CAMPAIGN_NAME"] =
                    JsonUtils.getObject("vars", taskDetails)
                        ?.let { JsonUtils.getString("s_title", it) }.toString()
                val appearance =
                    currentRoot?.let { JsonUtils.getInt("type", it) }

                // The display type label follows the first root only; later roots may have other
                // types.
                if (appearance == DISPLAY_TYPE.Fullscreen.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "FULLSCREEN"
                } else if (appearance == DISPLAY_TYPE.Bottomsheet.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "BOTTOMSHEET"
                } else if (appearance == DISPLAY_TYPE.Modal.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "MODAL"
                } else if (appearance == DISPLAY_TYPE.Floater.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "FLOATER"
                }

                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_EXPERIENCE_OPEN.name,
                        surveyUiMap
                    )
                )

                // OPENED is sent for the first root before showRootOn displays it.
                sendOpenedAction(
                    currentRoot.toString(),
                    taskDetails.toString(),
                    SurveyState.idempotencyKey
                )
                // allRoots and taskDetailsJson are stored before showRootOn, which reads
                // taskDetailsJson here; NEXT_SURVEY_ROOT and SKIPPED_ROOT rely on both later.
                SurveyState.allRoots = allRoots
                SurveyState.taskDetailsJson = taskDetails.toString()
                showRootOn(SurveyState.taskDetailsJson, true)

            }

        } else {
            Log.d("SurveyUI", "SurveyUI: trigger: 2")
            // When a nudge fragment is visible but no bottom sheet or modal is, trigger returns
            // with nothing changed apart from the listener registration.
            if (NudgeFragmentManager.hasNudgeFragmentVisible()) {
                return
            } else {
                NudgeSessionData.totalQuestions = 0
                NudgeSessionData.skippedQuestions = 0
                NudgeSessionData.answeredQuestions = 0
                NudgeSessionData.survey_responses = HashMap()
                idempotencyKey = IdGenerator.generate()

                NudgeGlobalCallbackManager.registerListener(this)
                val allRoot = ExperienceTreeBuilder.buildTree(
                    taskDetails,
                    containerDetails,
                    expDetailsJson,
                    flowPayload
                )

                allRoot.forEachIndexed { index, roots ->
                    rootsById[roots.getString("id")] = roots
                    rootDetailsById[roots.getString("id")] = SurveyDetails(roots, index)
                }
                currentRootId = allRoot[0].getString("id")

                NudgeSessionData.totalQuestions = allRoot.size
                Logger.log("SurveyUI", "Total Questions: ${NudgeSessionData.totalQuestions}")

                val currentRoot = rootsById[currentRootId]
                val surveyUiMap: HashMap<String, Any> = HashMap()
                surveyUiMap["CAMPAIGN_ID"] =
                    JsonUtils.getString("id", taskDetails).toString()
                surveyUiMap["CAMPAIGN_NAME"] =
                    JsonUtils.getObject("vars", taskDetails)
                        ?.let { JsonUtils.getString("s_title", it) }.toString()
                val appearance = currentRoot?.let { JsonUtils.getInt("type", it) }

                if (appearance == DISPLAY_TYPE.Fullscreen.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "FULLSCREEN"
                } else if (appearance == DISPLAY_TYPE.Bottomsheet.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "BOTTOMSHEET"
                } else if (appearance == DISPLAY_TYPE.Modal.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "MODAL"
                } else if (appearance == DISPLAY_TYPE.Floater.value) {
                    surveyUiMap["DISPLAY_TYPE"] = "FLOATER"
                }

                NudgeGlobalCallbackManager.dispatchEvent(
                    NudgeUICallback(
                        NCM.NUDGE_EXPERIENCE_OPEN.name,
                        surveyUiMap
                    )
                )

                sendOpenedAction(
                    currentRoot.toString(),
                    taskDetails.toString(),
                    idempotencyKey
                )
                allRoots = allRoot

                taskDetailsJson = taskDetails.toString()

                // trigger is not a suspend function, so showRootOn runs in a main-dispatcher
                // coroutine here; the delayed path is already inside one.
                CoroutineScope(Dispatchers.Main).launch {
                    showRootOn(taskDetailsJson, true)
                }

            }
        }


    }

    /**
     * Pairs a root's JSON with its position in allRoots.
     */
    class SurveyDetails(
        var rootDetails: JSONObject,
        var index: Int
    ) {
        override fun toString(): String = "surveyDetails(index=$index, rootDetails=$rootDetails)"

        /**
         * org.json's JSONObject does not override equals, so two SurveyDetails are equal only when
         * they have the same index and the same JSONObject instance.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SurveyDetails) return false
            if (index != other.index) return false
            return rootDetails == other.rootDetails
        }

        /**
         * Matches equals: for index 2 the result is 62 plus the JSONObject's identity hash.
         */
        override fun hashCode(): Int = index.hashCode() * 31 + rootDetails.hashCode()
    }
}
