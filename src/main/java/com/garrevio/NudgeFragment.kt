/*
 * Builds a full-screen container that hosts a NudgeAppComponent and reports to React Native, in
 * dp, the size of each child that component adds. onCreateView creates the container, attaches the
 * component and installs a hierarchy listener on the component. When a child appears, a polling
 * loop waits for the child to be laid out, converts its pixel size with pxToDp and passes the
 * result to sendSizeCallback. sendSizeCallback then emits an onSizeChange event.
 */
package com.garrevio

import android.content.res.Resources
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.zenmevan.nudgecorev2.experiences.appcomponent.core.NudgeAppComponent

class NudgeFragment : Fragment() {
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // MATCH_PARENT in both directions makes the container fill whatever space the fragment's
        // parent gives it.
        val containerView = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // Inside apply, this is the component, which becomes the container's only child, so the
        // listener below watches the component's own children, not the container's.
        val appComponent = NudgeAppComponent(requireContext()).apply {
            containerView.setBackgroundColor(0xFFFFFF00.toInt()) // Yellow background
            this.tag = "app_component_1"
            containerView.addView(this)

            setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View, child: View) {
                    Log.d("NudgeWidget1F", "Child added")
                    println("Child added: $child to parent: $parent")
                    Log.d("NudgeWidget1", "Child added: ${child.javaClass.simpleName}")
                    val handler = android.os.Handler(android.os.Looper.getMainLooper())
                    // Retries every 100 ms until the child has been laid out with a non-zero size
                    fun checkDimensions() {
                        // Posting to the child delays the size read until after any layout already
                        // queued; each added child starts its own loop, so two children send two
                        // separate events.
                        child.post {
                            Log.d("NudgeWidget1F", "checkDimensions post called")
                            if (child.width > 0 && child.height > 0) {
                                Log.d("NudgeWidget1", "NudgeContainerView dimensions: width=${pxToDp(child.width)}dp, height=${pxToDp(child.height)}dp")
                                sendSizeCallback(pxToDp(child.width), pxToDp(child.height))
                            } else {
                                handler.postDelayed({ checkDimensions() }, 100)
                            }
                        }
                    }
                    checkDimensions()


                }
                
                override fun onChildViewRemoved(parent: View, child: View) {
                    println("Child removed: $child from parent: $parent")
                }
            })


        }
        
        return containerView
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // No need to set content view since we're using FrameLayout directly
        Log.d("NudgeFragment", "Fragment created with appComponent")
    }
    
    private fun pxToDp(px: Int): Int {
        // Uses the system density and truncates, so 540 px at density 2.75 gives 196.36, which is
        // reported as 196 dp.
        return (px / Resources.getSystem().displayMetrics.density).toInt()
    }
    
    private fun sendSizeCallback(width: Int, height: Int) {
        // The cast gives null when the fragment's context is not a ReactContext, and then no event
        // is emitted, though the log line below still runs.
        val reactContext = requireContext() as? ReactContext
        val map: WritableMap = Arguments.createMap()
        map.putInt("width", width)
        map.putInt("height", height)
        reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit("onSizeChange", map)
        Log.d("NudgeWidget", "sent size callback with width: $width, height: $height")

    }
}
