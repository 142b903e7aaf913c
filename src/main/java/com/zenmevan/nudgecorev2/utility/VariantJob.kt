/*
 * Builds and merges one variant tree for the root at a given index. It finds the root's id, looks
 * up that id's value in the task status JSON stored for the task, and builds the tree with the
 * task's rollout bucket. The tree is merged into targetObject and also returned to the caller.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.NudgeSessionData

import org.json.JSONArray
import org.json.JSONObject

internal class VariantJob(
    private val index: Int,
    private val rootsRef: JSONArray,
    private val taskIdRef: String,
    private val targetObject: JSONObject,
    private val variantArray: JSONArray,
    private val baseObject: JSONObject,
    private val properties: HashMap<String,Any?>
) {

    fun run(): JSONObject {
        Logger.log("variantMerge1","Processing job$index 0")
        val rootObject = JsonUtils.getObjectAt(rootsRef, index)
        // A missing root object or id gives an empty rootId.
        val rootId = rootObject?.let { JsonUtils.getString("id", it) } ?: ""
        val roots =
            (NudgeSessionData.taskStatus[taskIdRef] as String?)?.let { JsonUtils.getObject("roots", JSONObject(it)) }
        val rootValue = roots?.let { JsonUtils.getString(rootId, it) }

        val variantObject = rootsRef.getJSONObject(index)
        // A task with no rollout bucket builds with bucket 0.
        val bucket = NudgeSessionData.rolloutBucket[taskIdRef] as Int?
        val nextVariantInTree = ExperienceTreeBuilder.buildTree(variantObject, bucket ?: 0, rootValue)
        Logger.log("variantMerge1","Processing job${index} 1")
        // targetObject and variantArray are the same instances for every job a VariantMerger
        // starts.
        ExperienceTreeBuilder.mergeInto(targetObject, nextVariantInTree, variantArray)

        Logger.log("variantMerge1","Processing job${index} 2")
        return nextVariantInTree
    }
}
