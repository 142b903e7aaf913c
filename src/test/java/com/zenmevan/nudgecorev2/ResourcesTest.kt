package com.zenmevan.nudgecorev2

import android.app.Application
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun recyclerViewConstructsFromResourcePackage() {
        val app: Application = RuntimeEnvironment.getApplication()
        assertEquals("Hello blank fragment", app.getString(R.string.hello_blank_fragment))
        assertNotNull(RecyclerView(app))
    }
}
