/*
 * Copies the "coins_qty" object of a successful response into the repository's counters map, one
 * entry per key, each value read through JsonUtils.getInt. Failures are ignored, so the counters
 * keep their earlier values.
 */
package com.zenmevan.nudgecorev2.repository

import com.zenmevan.nudgecorev2.utility.JsonUtils
import com.zenmevan.nudgecorev2.utility.ResponseCallback
import okhttp3.Response
import org.json.JSONObject

internal class CoinsCallback(val repository: NudgeCentralRepository) : ResponseCallback {
    override fun onFailure(error: String) {

    }

    override fun onSuccess(response: Response) {
        val responseBody = response.body?.string()
        val jsonObject = responseBody?.let { JSONObject(it) }
        val coinsQty = jsonObject?.let { JsonUtils.getObject("coins_qty", it) }
        if (coinsQty != null) {
            val coreLibCounters = coinsQty.keys()
            if (coreLibCounters != null) {
                while (coreLibCounters.hasNext()) {
                    val counterKey = coreLibCounters.next()
                    // A key already in counters is overwritten, and counters missing from this
                    // response keep their old values.
                    repository.counters[counterKey] =  JsonUtils.getInt(counterKey, coinsQty)
                }
            }
        }
    }
}
