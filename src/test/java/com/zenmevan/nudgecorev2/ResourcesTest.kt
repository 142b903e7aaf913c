/*
 * Checks under Robolectric that the story container layout resource inflates to a RecyclerView.
 */
package com.zenmevan.nudgecorev2

import android.app.Application
import android.view.LayoutInflater
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun storyContainerLayoutInflatesItsRecyclerView() {
        val app: Application = RuntimeEnvironment.getApplication()
        // With a null parent, inflate returns the layout's root view itself, which is what the
        // assertion below tests.
        val view = LayoutInflater.from(app).inflate(R.layout.nudge_story_container, null)
        assertTrue(view is RecyclerView)
    }
}
