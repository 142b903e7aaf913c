/*
 * Builds an ordered map describing the device, its display, network link, app version, battery, OS
 * and locale, with each entry keyed by a DEVICE_DETAILS value. Everything is read fresh from
 * system services, Build and the default locale and time zone on each call. As a side effect, each
 * call also runs ScaleUtils.updateScaleFactors with the same context.
 */
package com.zenmevan.nudgecorev2.utility

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import com.zenmevan.nudgecorev2.models.enums.DEVICE_DETAILS

import java.util.Locale
import java.util.TimeZone

internal object DeviceInfoCollector {
    fun collectDeviceInfo(context: Context): LinkedHashMap<String, Any> {
        // A LinkedHashMap keeps the insertion order below, so callers that iterate the result see
        // the entries in this sequence.
        val args = LinkedHashMap<String, Any>()
        args[DEVICE_DETAILS.TIMEZONE.value] = TimeZone.getDefault().id

        // Internet link
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        // A null active network and any network type other than Wi-Fi or mobile, such as Ethernet,
        // both report "Not Connected".
        val internetLink: String =
            when (activeNetwork?.type) {
                ConnectivityManager.TYPE_WIFI -> "Wifi"
                ConnectivityManager.TYPE_MOBILE -> "Cellular Data"
                else -> "Not Connected"
            }
        args[DEVICE_DETAILS.INTERNET_STATE.value] = internetLink

        args[DEVICE_DETAILS.BRAND.value] = Build.BRAND
        args[DEVICE_DETAILS.MODEL.value] = Build.MODEL
        val displayMetrics = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        // The size is taken from the default display's metrics, so a 1080 by 2340 pixel display
        // gives "1080 x 2340".
        val screenSize = "${displayMetrics.widthPixels} x ${displayMetrics.heightPixels}"

        // This update runs on every collection, before the height and width are stored.
        ScaleUtils.updateScaleFactors(context)
        args[DEVICE_DETAILS.HEIGHT.value] = displayMetrics.heightPixels
        args[DEVICE_DETAILS.WIDTH.value] = displayMetrics.widthPixels

        args[DEVICE_DETAILS.SCREEN_SIZE.value] = screenSize
        // The threshold is the smallest width in dp: a 360dp phone reports "Mobile" and an 800dp
        // device reports "Tablet".
        args[DEVICE_DETAILS.DISPLAY_TYPE.value] =
            if (context.resources.configuration.smallestScreenWidthDp >= 600) "Tablet" else "Mobile"
        args[DEVICE_DETAILS.SCREEN_ORIENTATION.value] =
            if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "Landscape" else "Portrait"
        // A missing package and a null versionName both end as "Unknown".
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            args[DEVICE_DETAILS.APP_VERSION.value] = packageInfo.versionName ?: "Unknown"
        } catch (e: PackageManager.NameNotFoundException) {
            args[DEVICE_DETAILS.APP_VERSION.value] = "Unknown"
        }

        args[DEVICE_DETAILS.BUILD_MODE.value] = "release"
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batteryLevel = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // A capacity of 85 is stored as the string "85%".
        args[DEVICE_DETAILS.BATTERY_LEVEL.value] = "$batteryLevel%"

        args[DEVICE_DETAILS.OS.value] = "Android"
        // This stores the numeric API level as a string, such as "34", not the release name.
        args[DEVICE_DETAILS.OS_VERSION.value] = Build.VERSION.SDK_INT.toString()
        val locale = Locale.getDefault()
        // For example, "en-US"; a locale with no country gives a trailing dash, such as "en-".
        args[DEVICE_DETAILS.DEVICE_LANGUAGE.value] = "${locale.language}-${locale.country}"

        val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        args[DEVICE_DETAILS.DEVICE_ID.value] = deviceId


        return args
    }
}
