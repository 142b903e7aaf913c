/*
 * Runs DeviceInfoCollector.collectDeviceInfo against the Robolectric application under two screen
 * setups given as resource qualifiers, a 360x640dp portrait phone and a 600dp-smallest-width
 * landscape screen, and checks the labels it reports.
 */
package com.zenmevan.nudgecorev2.utility

import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DeviceInfoCollectorTest {
    private fun collect() = DeviceInfoCollector.collectDeviceInfo(RuntimeEnvironment.getApplication())

    @Test
    @Config(qualifiers = "en-rUS-w360dp-h640dp-port")
    fun phoneDetailsAreSizedLabelledAndOrdered() {
        val info = collect()
        // The timezone entry comes first, so the returned map keeps the order in which details
        // were added.
        assertEquals(DEVICE_DETAILS.TIMEZONE.value, info.keys.first())
        // screen_size is the reported width and height joined with " x ".
        assertEquals("${info["width"]} x ${info["height"]}", info["screen_size"])
        assertEquals("Mobile", info["display_type"])
        assertEquals("Portrait", info["screen_orientation"])
        assertEquals("en-US", info["device_language"])
        assertEquals("Android", info["os"])
        assertEquals("35", info["os_version"])
        // The battery level is text ending in a percent sign.
        assertEquals(true, (info["battery_level"] as String).endsWith("%"))
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    fun smallestWidthOf600IsATabletInLandscape() {
        val info = collect()
        assertEquals("Tablet", info["display_type"])
        assertEquals("Landscape", info["screen_orientation"])
    }
}
