/*
 * Runs one VariantJob per entry of rootsRef as concurrent coroutines on Dispatchers.Default in the
 * caller's scope. It suspends until every job finishes, then appends the returned trees to
 * mergedRef in root order.
 */
package com.zenmevan.nudgecorev2.utility

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

import org.json.JSONArray
import org.json.JSONObject

internal class VariantMerger(
    private val rootsRef: JSONArray,
    private val mergedRef: ArrayList<JSONObject>,
    private val taskIdRef: String,
    private val targetObject: JSONObject,
    private val variantArray: JSONArray,
    private val baseObject: JSONObject,
    private val properties: HashMap<String,Any?>
) {
    suspend fun merge(scope: CoroutineScope) {
        Logger.log("variantMerge1","Starting jobs")
        // An empty rootsRef starts no jobs and adds nothing.
        val jobs = (0 until rootsRef.length()).map {
            scope.async(Dispatchers.Default) {
                VariantJob(
                    it,
                    rootsRef,
                    taskIdRef,
                    targetObject,
                    variantArray,
                    baseObject,
                    properties
                ).run()
            }
        }
        // awaitAll returns results in the list's order, which is root index order. If any job
        // fails, awaitAll throws and nothing is added.
        mergedRef.addAll(jobs.awaitAll())
        Logger.log("variantMerge1","All jobs completed")
    }
}
