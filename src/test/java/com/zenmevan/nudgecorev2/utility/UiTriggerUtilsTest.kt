/*
 * Tests UiTriggerUtils: how categorizeProperties sorts a property map into text, int, float and
 * boolean groups, and how checkUiTriggerConditions compares event properties with the conditions
 * stored for a trigger in NudgeSessionData.uiTrigger, which every test in the process shares.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.UITriggerData
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiTriggerUtilsTest {
    @Test
    fun propertiesSplitByTypeDroppingEmptyAndCuttingLongText() {
        val split = UiTriggerUtils.categorizeProperties(
            hashMapOf("plan" to "gold", "note" to "", "bio" to "x".repeat(300), "age" to 30, "score" to 4.5, "vip" to true)
        )
        // The empty "note" is dropped, and the 300-character "bio" is cut to its first 250
        // characters.
        assertEquals(mapOf("plan" to "gold", "bio" to "x".repeat(250)), split.textProperties)
        assertEquals(mapOf("age" to 30), split.intProperties)
        assertEquals(mapOf("score" to 4.5), split.floatProperties)
        assertEquals(mapOf("vip" to true), split.booleanProperties)
        // A Long fits none of the four groups, and the call fails.
        assertTrue(runCatching { UiTriggerUtils.categorizeProperties(hashMapOf("big" to 5L)) }.isFailure)
    }

    @Test
    fun uiTriggerConditionsCompareByTheirOperator() {
        fun on(conditions: String?) {
            // Stores the "cart_viewed" trigger with these conditions; null stands for a trigger
            // without conditions.
            NudgeSessionData.uiTrigger["cart_viewed"] = UITriggerData(conditions?.let { JSONObject(it) }, "t", null, null, null)
        }
        fun check(props: HashMap<String, Any>?) = UiTriggerUtils.checkUiTriggerConditions("cart_viewed", props)
        // With no trigger stored under the name, the check fails.
        NudgeSessionData.uiTrigger.clear()
        assertFalse(check(hashMapOf("amount" to 150)))
        on(null)
        assertTrue(check(hashMapOf("amount" to 150)))
        on("""{"amount": {">": 100}}""")
        assertTrue(check(hashMapOf("amount" to 150)))
        // ">" is strict, so 100 fails against 100, while the Double 100.5 passes against the Int
        // bound.
        assertFalse(check(hashMapOf("amount" to 100)))
        assertTrue(check(hashMapOf("amount" to 100.5)))
        on("""{"amount": {">": 99.5}}""")
        assertTrue(check(hashMapOf("amount" to 100)))
        // A property named in a condition but missing from the map fails it, yet a null map
        // passes.
        assertFalse(check(hashMapOf("total" to 150)))
        assertTrue(check(null))
        on("""{"plan": {"=": "gold"}}""")
        assertTrue(check(hashMapOf("plan" to "gold")))
        assertFalse(check(hashMapOf("plan" to "silver")))
        on("""{"plan": {"~": "gold"}}""")
        // With "~" as the operator, even an equal value fails.
        assertFalse(check(hashMapOf("plan" to "gold")))
        // Every condition must hold, not only the first; no conditions always hold.
        on("""{"amount": {">": 100}, "plan": {"=": "gold"}}""")
        assertFalse(check(hashMapOf("amount" to 150, "plan" to "silver")))
        assertTrue(check(hashMapOf("amount" to 150, "plan" to "gold")))
        on("{}")
        assertTrue(check(hashMapOf("amount" to 150)))
    }
}
