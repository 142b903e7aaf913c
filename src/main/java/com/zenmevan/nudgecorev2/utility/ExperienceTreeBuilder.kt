package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.repository.JsonKeyMapper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a campaign's roots as they are shown: each root with the variant chosen for it merged in.
 */
internal object ExperienceTreeBuilder {

    /**
     * Expands the campaign's keys and returns its roots in order, each merged with its variant. The
     * chosen variants come from the status and bucket the track answer stored in NudgeSessionData,
     * so vibes (rewards) and session (status) are not read here.
     */
    fun buildTree(
        task: JSONObject,
        vibes: JSONArray?,
        session: JSONObject?,
        campaignUserProperties: Map<String, Any?>?
    ): ArrayList<JSONObject> {
        val campaign = JsonKeyMapper.expandObject(task) as JSONObject
        val roots = JsonUtils.getArray("root", campaign) ?: JSONArray()
        val merged = ArrayList<JSONObject>()
        runBlocking {
            VariantMerger(
                roots, merged, JsonUtils.getString("id", campaign) ?: "", campaign, JSONArray(), campaign,
                HashMap(campaignUserProperties ?: emptyMap())
            ).merge(this)
        }
        return merged
    }

    /**
     * The root merged with one of its variants: the one whose id is variantId (the variant the server
     * gave this root), else the one at bucket modulo the variant count. The merged root keeps all
     * variants and gets variant_id, variant_index and a new ikey. A root without variants is returned
     * as it is.
     */
    fun buildTree(root: JSONObject, bucket: Int, variantId: String?): JSONObject {
        val variants = JsonUtils.getArray("variants", root)
        if (variants == null || variants.length() == 0) return root
        val index = (0 until variants.length()).firstOrNull {
            variantId != null && JsonUtils.getObjectAt(variants, it)?.let { v -> JsonUtils.getString("id", v) } == variantId
        } ?: Math.floorMod(bucket, variants.length())
        return JsonKeyMapper.mergeVariant(variants.getJSONObject(index), root, true, index)
    }

    /**
     * Loads the global vars of the variant chosen for root under the campaign's id (once per
     * campaign, see VariantVars.loadVariantVars). variantArray is not read.
     */
    fun mergeInto(campaign: JSONObject, root: JSONObject, variantArray: JSONArray) {
        val variant = JsonUtils.getArray("variants", root)?.let { JsonUtils.getObjectAt(it, JsonUtils.getInt("variant_index", root) ?: 0) }
            ?: return
        synchronized(this) {
            VariantVars.loadVariantVars(JsonUtils.getString("id", campaign) ?: "", variant)
        }
    }
}
