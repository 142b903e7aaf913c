/*
 * Serves as the rating listener for a RatingView. It forwards each chosen value to the host
 * RatingView2's selectionListener as a one-element JSONArray holding the rating as text.
 */
package com.zenmevan.nudgecorev2.experiences.survey.widgets

import com.zenmevan.nudgecorev2.core.StringBuilderUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import java.io.IOException

class RatingChangeHandler(private val host: RatingView2) : (Int) -> Unit {

    override fun invoke(rating: Int) {
        try {
            CoroutineScope(Dispatchers.IO).launch {
                // Each call launches its own delayed coroutine with no cancellation. Quick
                // successive taps therefore each reach onAnswerSelected, on an IO thread.
                delay(250)
                host.selectionListener.onAnswerSelected(
                    JSONArray().put(StringBuilderUtils.createBuilder("").append(rating).toString()),
                )
            }
        } catch (e: JSONException) {
            throw RuntimeException(e)
        } catch (e: IOException) {
            throw RuntimeException(e)
        }
    }
}
