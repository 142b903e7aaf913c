package com.zenmevan.nudgecorev2.repository

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonKeyMapperTest {
    @Test
    fun shortKeysAndCodedValuesExpandExceptDirectlyUnderFwi() {
        val short = JSONObject("""{"t":1,"wi":[{"v":"Hi","*":"hc","0":2,"1":"x"}],"fwi":{"v":{"v":"deep"}}}""")
        val out = JsonKeyMapper.expandObject(short) as JSONObject
        assertEquals(1, out.getInt("type"))
        val widget = out.getJSONArray("widgets").getJSONObject(0)
        assertEquals("Hi", widget.getString("text"))
        assertEquals("hugContent", widget.getString("height"))
        assertEquals("left", widget.getString("horiAlignment"))
        // only an Int is decoded: a string under an alignment key stays as sent
        assertEquals("x", widget.getString("verAlignment"))
        // keys right under fwi stay; the object below them is expanded again
        assertEquals("deep", out.getJSONObject("fwi").getJSONObject("v").getString("text"))
    }
}
