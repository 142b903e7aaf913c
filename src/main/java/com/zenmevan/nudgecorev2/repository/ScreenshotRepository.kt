/*
 * Runs a screenshot debug mode: a floating button captures the current screen, records the
 * position and size of tagged views, uploads the PNG and then posts page metadata under a tag the
 * user types in. setupFab adds the button to the window. On a click, the code either sends a
 * capture event to the React Native or Flutter layer or, on native, takes the capture itself and
 * calls uploadPage. The upload chain runs getUploadUrl, then uploadImage on an IO coroutine, then
 * showPageTagDialog on the main thread, then submitPage. State is shared through NudgeSessionData
 * (context, globalUrl, authToken, platformEnum, composeViews) and through the lateinit fab, which
 * setupFab must create before showFab or any click handler touches it.
 */
package com.zenmevan.nudgecorev2.repository

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnPreDrawListener
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenmevan.nudgecorev2.R
import com.zenmevan.nudgecorev2.eventRegistery.NudgeGlobalCallbackManager
import com.zenmevan.nudgecorev2.eventRegistery.NudgeInternalCallback
import com.zenmevan.nudgecorev2.models.NudgeSessionData
import com.zenmevan.nudgecorev2.models.ViewDetails
import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS
import com.zenmevan.nudgecorev2.models.enums.PLATFORM
import com.zenmevan.nudgecorev2.models.viewProperty
import com.zenmevan.nudgecorev2.utility.DeviceInfoCollector
import com.zenmevan.nudgecorev2.utility.Logger
import com.zenmevan.nudgecorev2.utility.TimeUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import okio.Buffer

import org.json.JSONObject

/**
 * As a singleton it keeps one button reference: calling setupFab on another activity replaces fab,
 * so showFab and restartWithoutScreenshot act on the most recently created button.
 */
internal object ScreenshotRepository {
  /**
   * Assigned only in createFab; reading it before setupFab throws
   * UninitializedPropertyAccessException.
   */
  lateinit var fab: ImageView
  /**
   * Every field defaults to an empty string, so a value that showPageTagDialog fails to fill
   * reaches the request body as "" rather than null.
   */
  private data class appInfo(
    var appName: String = "",
    var appVersion: String = "",
    var deviceName: String = "",
    var screenSize: String = ""
  )

  /**
   * Runs a blocking call, so it is called only from getUploadUrl's IO coroutine. The file is
   * looked up by name in the context's cacheDir, which matches where saveBitmap writes. A non-2xx
   * status throws, and getUploadUrl catches that, so the tag dialog is never shown.
   */
  private fun uploadImage(fileUploadUrl: String, imageUri: Uri?) {

    /**
     * The double-bang throws NullPointerException if the context, the URI or the resolved name is
     * null.
     */
    val filename = NudgeSessionData.context?.let {
      imageUri?.let { it1 -> getFileName(it1, it) }
    }!!
    Logger.debug("uri1", "filename upload image $filename")
    val imageFile =
      File(NudgeSessionData.context!!.cacheDir, filename)
    val client = OkHttpClient()
    val mediaType = "image/png".toMediaType()
    val requestBody = imageFile.asRequestBody(mediaType)
    val request =
      Request.Builder()
        .url(fileUploadUrl)
        .put(requestBody)
        .addHeader("Content-Type", "image/png")
        .build()
    /**
     * use closes the response; only the status is checked and the body is ignored.
     */
    client.newCall(request).execute().use { response ->
      if (!response.isSuccessful) throw IOException("Screenshot upload error ${response.code}")
    }

  }

  /**
   * The decor view of an activity window is a FrameLayout, which is why FrameLayout params with
   * gravity and margins work here. The margins are raw pixels (40 left, 100 top), so the button
   * sits at different physical offsets on different screen densities.
   */
  private fun createFab(activity: Activity) {
    fab = ImageView(activity).apply {
      tag = "nudgeFab"
      // The elevation keeps the button drawn above the activity's own content views.
      elevation = 10f
      isClickable = true
      setBackgroundResource(R.drawable.ssbotton_background)
      setImageResource(R.drawable.nudgelogo)
      layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        gravity = Gravity.TOP or Gravity.START
       setMargins(40, 100, 16, 16)
      }
    }

    activity.window.decorView.let { decorView ->
      (decorView as ViewGroup).addView(fab)
    }

    // A short press starts a capture; a long press offers to leave debug mode.
    fab.setOnClickListener { onFabClick(activity, it) }
    fab.setOnLongClickListener { onFabLongClick(activity, it) }
  }

  /**
   * The filename parameter is the server-side path returned by getUploadUrl and becomes the
   * "asset" field. The uri is used only to name a local file. The request body is fully built
   * before the dialog appears, so the tag is the only input that can change afterwards.
   */
  private fun showPageTagDialog(
    filename: String,
    uri: Uri?,
    imageData: Bitmap,
    viewData: List<ViewDetails>?,
    activity: Activity, fragmentName: String, props: Any?, width:Int? = null, height:Int? = null
  ) {
    val client = OkHttpClient()
    val appInfo = appInfo()
    try {
      // Get app version
      val appVersion: String =
        NudgeSessionData.context?.let {
          DeviceInfoCollector.collectDeviceInfo(
            it
          )
        }?.get(DEVICE_DETAILS.APP_VERSION.value).toString()
      // Get app name
      val applicationInfo: ApplicationInfo? = NudgeSessionData.applicationContext?.applicationInfo
      // If applicationInfo is null, appName stays "". If the package manager is null, the label is
      // null and the template produces "null".
      val appName = if (applicationInfo != null) {
        val packageManager: PackageManager? =
          NudgeSessionData.applicationContext?.packageManager
        val applicationLabel: CharSequence? = applicationInfo.let {
          packageManager?.getApplicationLabel(
            it
          )
        }
        "$applicationLabel"
      } else {
        null
      }
      appName?.let { appInfo.appName = it }
      appInfo.appVersion = appVersion
      val manufacturer = Build.MANUFACTURER
      val model = Build.MODEL
      // This avoids doubling the brand: manufacturer "Acme" with model "Acme X1" gives "Acme X1",
      // while model "X1" gives "Acme X1" as well.
      appInfo.deviceName = if (model.startsWith(manufacturer)) {
        model
      } else {
        "$manufacturer $model"
      }

      val rect = Rect()
      // This assumes the session context is an Activity. A ClassCastException here is not caught
      // by the NameNotFoundException handler below and leaves the method.
      val decorView = (NudgeSessionData.context as Activity).window.decorView
      decorView.getWindowVisibleDisplayFrame(rect)
      // The top of the visible display frame is taken as the status bar height and added back to
      // the system metrics height.
      val statusBarHeight: Int = rect.top
      Logger.debug("Custom Rect", statusBarHeight.toString())
      // Get screen size
      val metrics: DisplayMetrics = Resources.getSystem().displayMetrics
      // Example: heightPixels 2200, rect.top 80 and widthPixels 1080 give screenSize "1080x2280".
      val screenHeight = metrics.heightPixels + statusBarHeight
      val screenWidth = metrics.widthPixels
      appInfo.screenSize = "${screenWidth}x${screenHeight}"
    } catch (e: PackageManager.NameNotFoundException) {
      e.printStackTrace()
    }
    Logger.debug("addPages", appInfo.toString())
    Logger.debug("addPages", "size ${height}x${width}")
    val requestBody = HashMap<String, Any?>().apply {
      val activity = NudgeSessionData.context as Activity

      // The page id is the current timestamp, an underscore and the session activity's simple
      // class name. That activity can differ from the activity parameter passed in.
      val timeId = TimeUtils.currentTimestamp() +"_"+ activity::class.java.simpleName
      put("page_id", timeId ?: "N/A")
      put("name", activity::class.java.name)
      // On Flutter the size comes from the caller's values in height-then-width order (height 800,
      // width 400 gives "800x400"). Other platforms use the width-by-height screenSize computed
      // above.
      put("size",if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) "${height}x${width}" else appInfo.screenSize) //if flutter pass this if native pass below
      put("asset",filename)
      put("version", appInfo.appVersion)
      put("created_by", "Nudge Mobile SDK")

      put("props", HashMap<String, Any?>().apply {
        put("appName", appInfo.appName )
        put("appVersion", appInfo.appVersion)
        put("deviceName", appInfo.deviceName)
        put("screenSize", if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal) "${height}x${width}" else appInfo.screenSize)

      })
      val appInfoJson = Gson().toJson(appInfo)

      // Add components
      viewData?.let {
        put("cmpts", buildComponents(it))
      }

    }

    Logger.debug("addPages","props $props, viewData: $viewData")

    // When both props and viewData are present, cmpts is replaced by one array holding the props
    // items first, followed by the rebuilt components.
    if (props != null && viewData != null) {
      Logger.debug("addPages","props are $props")
      // The cast checks only that props is an ArrayList. Its elements are not checked until Gson
      // serializes them with the viewProperty type token.
      val propsList = props as ArrayList<viewProperty>

      val propsJsonArray = Gson().toJsonTree(propsList, object : TypeToken<ArrayList<viewProperty>>() {}.type).asJsonArray
      val viewDataComponentsArray = viewData.let { buildComponents(it) } // Convert viewData to components

      val combinedArray = JsonArray()

      // Add propsJsonArray elements to combinedArray
      for (propItem in propsJsonArray) {
        combinedArray.add(propItem)
      }

      // Add viewDataComponentsArray elements to combinedArray
      for (viewDataItem in viewDataComponentsArray) {
        combinedArray.add(viewDataItem)
      }

      requestBody["cmpts"] = combinedArray
    }


    // The uri must be non-null here, because uri?.path!! throws otherwise. The File is used only
    // for the log line below.
    val file = File(uri?.path!!)
    Logger.debug("uri", "file absolute location "+file.absoluteFile)
    val fileRef: File
    var filename = uri?.let { getFileName(it, activity) }
    if (filename == null) {
      filename = "default_name.png"
    }
    Logger.debug("uri", "filename $filename")
    fileRef = File(activity.cacheDir, filename!!)

    // Runs on the main thread because getUploadUrl reaches this method through a Main coroutine.
    // The EditText is created from the session context, not from the activity parameter.
    val builder = AlertDialog.Builder(activity)
    builder.setTitle("Enter Page Tag")
    val input = EditText(NudgeSessionData.context)
    builder.setView(input)
    builder.setPositiveButton("OK") { _, _ ->
      submitPage(input, requestBody, client,activity)
    }
    builder.setNegativeButton("Cancel") { dialog, which -> dismissDialog(dialog, which) }
    builder.show()


  }

  /**
   * An empty tag only shows a toast; the dialog still closes, and the user has to capture again to
   * retry. A non-empty tag is added under "tag", the map is serialized with Gson, and the result
   * is posted to globalUrl + "pages" with the authorization header.
   */
  private fun submitPage(
    input: EditText,
    requestBody: HashMap<String, Any?>,
    client: OkHttpClient,
    activity: Activity
  ) {
    val tag = input.text.toString()
    if (tag.isNotEmpty()) {
      requestBody["tag"] = tag
      val requestBodyJson = Gson().toJson(requestBody)
      val databody =
        requestBodyJson.toRequestBody("application/json".toMediaTypeOrNull())

      // The body is copied into an okio Buffer only for logging. A body built from a string can be
      // written again, so the later POST still sends the full JSON.
      val buffer = Buffer()
      var finaldata = "Error reading request body"

      try {
        databody.writeTo(buffer)
        finaldata = buffer.readUtf8()
      } catch (e: IOException) {
        // keep the placeholder message
      }

      Logger.debug("databodyfinal", finaldata)

      val request = Request.Builder()
        .url(NudgeSessionData.globalUrl+"pages")
        .post(databody)
        .addHeader("authorization", NudgeSessionData.authToken)
        .build()
      CoroutineScope(Dispatchers.IO).launch {
        try {
          // The Firebase Performance wrapper runs the call so it is monitored. A non-2xx status is
          // turned into an IOException so that it reaches the same handler as network failures.
          FirebasePerfOkHttpClient.execute(client.newCall(request)).use { response ->
            if (!response.isSuccessful) throw IOException("Error Screenshot API Error $response")
            response.body?.string()?.let {
              Logger.debug("OkHttp Response", it)
            }
          }
        } catch (e: IOException) {
          Logger.debug("Error", "Screenshot API Error ${e.message}")
          // The error path switches back to the main thread, but showScreenshotError only logs, so
          // the user gets no visible feedback.
          CoroutineScope(Dispatchers.Main).launch {
            showScreenshotError(activity, e)
          }
        }
      }

    } else {
      CoroutineScope(Dispatchers.Main).launch {
        Toast.makeText(activity, "Page Tag be empty", Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * Passes null for width and height, so only Flutter callers that reach getUploadUrl directly can
   * supply a screen size.
   */
  fun uploadPageWithProps(imageUri: Uri?, imageData: Bitmap, viewData: List<ViewDetails>?, activity: Activity,fragmentName: String,props: Any?){

    getUploadUrl(imageUri, imageData,viewData,activity, fragmentName,props,null,null)
  }
  /**
   * It measures with EXACTLY at the current size and lays out at the same bounds, so the draw uses
   * the present geometry. A zero width or height makes createBitmap throw, and the method then
   * returns null.
   */
  fun captureView(view: View): Bitmap? {
    return try {
      // Measure and layout the view if required (this ensures it's properly set up for capture)
      view.measure(
        View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(view.height, View.MeasureSpec.EXACTLY)
      )
      view.layout(view.left, view.top, view.right, view.bottom)

      // Create a Bitmap with the size of the View
      val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)

      // Draw the view to the canvas
      view.draw(canvas)

      bitmap
    } catch (e: Exception) {
      null
    }
  }

  // Save the screenshot and return the URI
  fun saveBitmap(bitmap: Bitmap, activity: Activity): Uri? {
    // The timestamped name lets each capture get its own file in cacheDir; getUploadUrl later
    // finds the file by this name.
    val filename = "${TimeUtils.currentTimestamp()}_screenshot.png"
    val file: File
    return try {
      file = File(activity.cacheDir, filename)
      // Save the file in app-specific storage
      val fileOutputStream = FileOutputStream(file)
      // PNG is lossless, so the quality value of 100 has no effect on the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
      fileOutputStream.flush()
      fileOutputStream.close()

      // Return the URI of the saved file
      Uri.fromFile(file)
    } catch (e: IOException) {
      e.printStackTrace()
      null
    }
  }

  /**
   * Each ViewDetails becomes an object with name, id, size, screen position and props. Each
   * composeViews key then adds an object whose name and id are both the key, with any missing
   * dimension or coordinate sent as 0 and an empty props object.
   */
  private fun buildComponents(viewDetailsList: List<ViewDetails>): JsonArray {
    val gson = Gson()
    val components = JsonArray()

    for (viewData in viewDetailsList) {
      val component = JsonObject().apply {
        addProperty("name", viewData.name)
        addProperty("id", viewData.componentId.toString())
        addProperty("height", viewData.height)
        addProperty("width", viewData.width)
        addProperty("x", viewData.x)
        addProperty("y", viewData.y)

        // Convert properties to JsonObject
        add("props", gson.toJsonTree(viewData.properties))
      }

      components.add(component)
    }
    // The compose entries are appended on every call, so they appear whenever cmpts is built, even
    // when viewData is empty.
    for (componentId in NudgeSessionData.composeViews.keys) {
      // Create a single component JsonObject
      val component = JsonObject().apply {
        addProperty("name", componentId)
        addProperty("id", componentId)
        addProperty("height",  NudgeSessionData.composeViews[componentId]?.height?:0)
        addProperty("width", NudgeSessionData.composeViews[componentId]?.width?:0)
        addProperty("x", NudgeSessionData.composeViews[componentId]?.x?:0)
        addProperty("y",  NudgeSessionData.composeViews[componentId]?.y?:0)

        // Convert properties to JsonObject
        add("props", gson.toJsonTree(JsonObject()))
      }

      // Add to the components array
      components.add(component)
    }
    return components
  }

  // Resolves the display name of a URI, falling back to its last path segment
  private fun getFileName(uri: Uri, context: Context): String? {
    // Check if the scheme is "content" to handle URIs correctly
    val displayName = if (uri.scheme == "content") {
      // use closes the cursor. A null cursor, an empty cursor or a missing DISPLAY_NAME column all
      // fall through to the path-based name.
      context.contentResolver.query(uri, null, null, null, null).use { cursor ->
        if (cursor != null && cursor.moveToFirst()) {
          val columnIndex = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
          if (columnIndex != -1) {
            cursor.getString(columnIndex)
          } else null
        } else null
      }
    } else null
    return displayName ?: run {
      // Fall back to basic file handling if no display name was found
      val filePathCached = uri.path
      val lastSeparatorIndex = filePathCached?.lastIndexOf('/')
      if (lastSeparatorIndex != null && lastSeparatorIndex != -1) {
        filePathCached?.substring(lastSeparatorIndex + 1)
      } else filePathCached
    }
  }

  fun showFab() {
    fab.visibility = View.VISIBLE
  }

  /**
   * Clearing enableScreenshot and removing the button before recreate() means the rebuilt activity
   * starts with the flag off. The dialog and which arguments are not used.
   */
  private fun restartWithoutScreenshot(
    activity: Activity,
    dialog: DialogInterface, which: Int
  ) {
    NudgeSessionData.enableScreenshot = false
    activity.window.decorView.let { decorView ->
      (decorView as ViewGroup).removeView(fab)
    }
    activity.recreate()
  }

  /**
   * Hiding the button first keeps it out of the capture. Both this delay and the one in
   * addPreDrawCapture restore it after 5 seconds, whichever path runs.
   */
  private fun onFabClick(activity: Activity, view: View) {
    fab.visibility = View.INVISIBLE

    fab.postDelayed({
      showFab()
    }, 5000)
    Logger.debug("fabbutton", "clicked1")
    when (NudgeSessionData.platformEnum) {
      PLATFORM.REACT_NATIVE.ordinal -> {
        // React Native and Flutter do the capture on their own side; these events carry only the
        // action name under a platform-specific key.
        NudgeGlobalCallbackManager.dispatchEvent(
          NudgeInternalCallback("RN", hashMapOf("1_TO_5" to "capture_component" ))
        )
      }
      PLATFORM.FLUTTER.ordinal -> {
        NudgeGlobalCallbackManager.dispatchEvent(
          NudgeInternalCallback("FT", hashMapOf("1_TO_3" to "capture_component" ))
        )
      }
      else -> {
        addPreDrawCapture(activity, fab)
      }
    }




  }

  /**
   * Views are collected at pre-draw time, and the bitmap is taken 500 ms later. Uploading happens
   * only when both the view list and the bitmap exist. A failed save leaves uri null; the
   * double-bang in getUploadUrl then throws synchronously, and the catch below logs it.
   */
  private fun addPreDrawCapture(activity: Activity, fabButton: ImageView) {
    fabButton.visibility = View.GONE

    Logger.debug("fabbutton", "clicked2")
    val rootView: View = activity.window.decorView.rootView
    rootView.viewTreeObserver.addOnPreDrawListener(object : OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        Logger.debug("fabbutton", "clicked3")

        // Removing the listener on its first call makes this a one-shot capture instead of one
        // capture per frame.
        rootView.viewTreeObserver.removeOnPreDrawListener(this)

        val viewData = collectViews(activity, rootView)
        val fragmentName = ""
        if (activity is AppCompatActivity) {
          Logger.debug("fragmentName","if Executed")
        }


        // Execute the screenshot after the current pre-draw
        rootView.postDelayed({
          try {
            val screenshot1 = captureView(rootView)
            val uri = screenshot1?.let { saveBitmap(it, activity) }
            Logger.debug("uri","$uri")

            if (viewData != null && screenshot1!= null) {
              uploadPage(uri,screenshot1,viewData,activity,fragmentName)
            }
          } catch (ex: Exception) {
            Logger.debug("Screenshot Error", "${ex.message}")
          }
        }, 500)
        // Returning true lets the pending frame draw normally.
        return true
      }
    })
    fabButton.postDelayed({ showFabView(fabButton) }, 5000)

  }

  /**
   * Entry point for the cross-platform layers: data is forwarded as props, and the window is
   * captured with captureWindow after a 1000 ms delay. The fabButton parameter is not used.
   */
  fun scheduleCapture(activity: Activity, fabButton: ImageView, data: Any) {
    Logger.debug("fabbutton", "clicked2")
    var rootView: View = activity.window.decorView.rootView
    if(NudgeSessionData.platformEnum == PLATFORM.FLUTTER.ordinal){
       rootView = activity.window.decorView
    }
    rootView.viewTreeObserver.addOnPreDrawListener(object : OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        Logger.debug("fabbutton", "clicked3")

        rootView.viewTreeObserver.removeOnPreDrawListener(this)
        val viewData = collectViews(activity, rootView)
        val fragmentName = ""
        if (activity is AppCompatActivity) {
          Logger.debug("fragmentName","if Executed")
        }
        // Execute the screenshot after the current pre-draw
        activity.window.decorView.rootView.postDelayed({
          try {
            val screenshot1 = captureWindow(activity)
            val uri = screenshot1?.let { saveBitmap(it, activity) }
            Logger.debug("uri","$uri")

            if (viewData != null && screenshot1!= null) {
              uploadPageWithProps(uri,screenshot1,viewData,activity , fragmentName, data)
            }
          } catch (ex: Exception) {
            Logger.debug("Screenshot Error", "${ex.message}")
          }
        }, 1000)
        return true
      }
    })

  }
  private fun showFabView(fabButton: ImageView) {
    fabButton.visibility = View.VISIBLE
  }


  /**
   * Draws the root view at its current size without measuring it again. A zero-sized view makes
   * createBitmap throw, and the method logs and returns null.
   */
  fun captureWindow(activity: Activity): Bitmap? {
    return try {
      val contentView: View =
        activity.window.decorView.rootView // Get the root view of the activity window

      // Create a Bitmap with the size of the content view (entire window)
      val bitmap = Bitmap.createBitmap(
        contentView.width, // Full width of the window
        contentView.height, // Full height of the window
        Bitmap.Config.ARGB_8888
      )

      // Create a Canvas to draw the entire content of the window onto the bitmap
      val canvas = Canvas(bitmap)

      // Draw the contentView onto the canvas
      contentView.draw(canvas)

      // Return the captured bitmap
      bitmap
    } catch (ex: Exception) {
      Logger.debug("Screenshot Error", "${ex.message}")
      null
    }
  }

  /**
   * cancel() dismisses the dialog and fires any cancel listener.
   */
  fun dismissDialog(
    dialog: DialogInterface,
    which: Int
  ) {
    dialog.cancel()

  }

  /**
   * Returning true consumes the long press, so the click handler does not also start a capture.
   * "No" has no listener and only closes the dialog.
   */
  private fun onFabLongClick(activity: Activity, view: View): Boolean {
    AlertDialog.Builder(activity)
      .setMessage("Do you want to Exit Debug Mode?")
      .setPositiveButton("Yes") { dialog, which ->
        restartWithoutScreenshot(activity, dialog, which)
      }
      .setNegativeButton("No", null)
      .show()
    return true
  }

  /**
   * Walks the tree depth-first in pre-order. A view that is not VISIBLE is skipped along with its
   * whole subtree, even if its children are visible. Only views that have both an id and a tag are
   * recorded.
   */
  fun collectViews(activity: Activity, view: View): ArrayList<ViewDetails> {
    val viewDetailsList = arrayListOf<ViewDetails>()


    if (view.visibility != View.VISIBLE) {
      return viewDetailsList
    }

    val location = IntArray(2)
    // The x and y values are screen coordinates, which include the status bar offset, not
    // coordinates relative to the window.
    view.getLocationOnScreen(location)

    // Get the resource ID of the view
    val id = view.id
    val tag = view.tag

    // Resolve the ID to a readable resource name
    val resourceName: String = if (id != View.NO_ID) {
      try {
        // getResourceName gives the full "package:type/entry" form. An id with no matching
        // resource is recorded as "unknown-id".
        activity.resources.getResourceName(id)
      } catch (e: Resources.NotFoundException) {
        "unknown-id"
      }
    } else {
      "no-id"
    }

    if(activity is FragmentActivity ){
      Logger.debug("fragmentName","if Executed")
    }
    Logger.debug("fragmentName","Null")

    Logger.debug("viewdetails", "id: $tag $resourceName ${location[0]},${location[1]},${view.width},${view.height}")
    var propertiesModel =  viewProperty("")
    if (id != View.NO_ID && tag != null) {
      viewDetailsList.add(
        ViewDetails(
          tag.toString(), // View tag
          resourceName, // Full resource name
          location[0],
          location[1],
          view.width,
          view.height,
          propertiesModel
        )
      )

    }

    // Recursive traversal for child views
    if (view is ViewGroup) {
      for (i in 0 until view.childCount) {
        viewDetailsList.addAll(collectViews(activity, view.getChildAt(i)))
      }
    }

    return viewDetailsList
  }


  fun setupFab(activity: Activity) {
    createFab(activity)
  }

  /**
   * Native captures carry no props, so showPageTagDialog keeps the cmpts built from viewData
   * alone.
   */
  fun uploadPage(imageUri: Uri?, imageData: Bitmap, viewData: List<ViewDetails>?, activity: Activity,fragmentName: String) {
    uploadPageWithProps(imageUri,imageData,viewData,activity,fragmentName,null)
  }

  /**
   * The screenshot must already exist in the context's cacheDir under the URI's file name;
   * otherwise the method returns silently. The server reply must have "url", a target for the PUT
   * upload, and "file", the stored path that becomes the page asset.
   */
  fun getUploadUrl(
    fileContentUri: Uri?,
    imageData: Bitmap,
    viewDetailsList: List<ViewDetails>?,
    activity: Activity,
    fragmentName : String,
    props: Any?,
    width:Int?,
    height:Int?
  ) {
    Logger.debug("getUploadUrl", "file uri $fileContentUri")
    // Throws NullPointerException straight to the caller when the context or URI is null or no
    // name resolves; this happens before any coroutine starts.
    val filename = NudgeSessionData.context?.let {
      fileContentUri?.let { it1 -> getFileName(it1, it) }
    }!!
    Logger.debug("getUploadUrl", "filename getUploadUrl $filename")
    Logger.debug("getUploadUrl", "props getUploadUrl $props")
    val imageFile =
      File(NudgeSessionData.context!!.cacheDir, filename)
    //check if the image file exists
    if (!imageFile.exists()) {
      Logger.debug("uri1", "file not found")
      return

    }
    // Create an OkHttpClient instance
    val client = OkHttpClient()

    // Build the request
    val request = Request.Builder()
      .url(NudgeSessionData.globalUrl+"pages/screenshot/url?key=${filename}")
      .addHeader("authorization", NudgeSessionData.authToken)
      .build()

    // Create a coroutine scope
    CoroutineScope(Dispatchers.IO).launch {
      // A failed call, upload or JSON parse is logged here; a non-2xx response simply ends the
      // flow with no dialog.
      try {
        // Execute the request
        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        Logger.debug("response", response.toString())

        // Check if the response is successful
        if (response.isSuccessful) {
          // Parse the response body
          val responseBody = response.body!!.string()
          val json = JSONObject(responseBody)
          val fileUploadUrl = json.getString("url")
          val path = json.getString("file")
          Logger.info("getUploadUrl", "fileUploadUrl: $fileUploadUrl")
          uploadImage(fileUploadUrl, fileContentUri)
          Logger.debug("getUploadUrl", "ss uploaded successfully, filename $path")
          Logger.debug("getUploadUrl", "ss uploaded successfully, imageUri $fileContentUri")

          // The dialog needs the main thread, so control moves off the IO dispatcher only after
          // the image upload has succeeded.
          CoroutineScope(Dispatchers.Main).launch {
            uploadPageAfterScreenshot("getUploadUrl",path,fileContentUri,imageData,viewDetailsList,activity,fragmentName,props,width,height)
          }

        } else {
          // A non-2xx reply is only closed: nothing is logged beyond the response line above, and
          // no dialog follows.
          response.close()
        }
      } catch (error: Exception) {
        // Log the error
        Logger.debug("uri1", "file not found")

      }
    }
  }


  /**
   * The msg argument is not used; all other arguments are passed on unchanged through util to
   * showPageTagDialog.
   */
  private fun uploadPageAfterScreenshot(msg: String, fileName: String?, fileContentUri:Uri?, viewData: Bitmap, viewDetailsList: List<ViewDetails>?, activity: Activity, fragmentName: String,props: Any?, width:Int?, height:Int?) {
    util(fileName,fileContentUri,viewData,viewDetailsList,activity,fragmentName,props,width,height)
    }
  private fun util(
    fileName: String?,
    fileContentUri: Uri?,
    viewData: Bitmap,
    viewDetailsList: List<ViewDetails>?,
    activity: Activity,
    fragmentName: String,
    props: Any?, width:Int?, height:Int?
  ) {
    // fileName comes from JSONObject.getString, which throws rather than returning null, so the
    // double-bang holds on the getUploadUrl path.
    showPageTagDialog(
      fileName!!,
      fileContentUri,
      viewData,
      viewDetailsList,
      activity,
      fragmentName,
      props,width,height
    )
  }

  /**
   * Only logs the message; nothing is shown to the user.
   */
  private fun showScreenshotError(activity: Activity, e: IOException) {
    Logger.debug("Error", "Screenshot API Error ${e.message}")
  }

}
