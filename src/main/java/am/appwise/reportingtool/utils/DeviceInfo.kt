package am.appwise.reportingtool.utils

/*
 * The device's details for the report, each read from Android's own services.
 */

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.content.ContextCompat
import android.telephony.TelephonyManager
import android.util.DisplayMetrics
import android.view.WindowManager
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun getDeviceVendor(): String = Build.MANUFACTURER

fun getDeviceModel(): String = Build.MODEL

fun getDeviceName(): String = Build.PRODUCT

fun getDeviceCodename(): String = Build.DEVICE

fun getOSName(): String = "Android"

fun getOSVersion(): String = Build.VERSION.RELEASE

fun getSDKVersion(): Int = Build.VERSION.SDK_INT

fun getCPUName(): String = Build.SUPPORTED_ABIS.joinToString()

private fun displayMetrics(context: Context) = DisplayMetrics().also {
    (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
}

/**
 * The screen's diagonal in inches.
 */
fun getScreenSize(context: Context): Double {
    val metrics = displayMetrics(context)
    return Math.hypot(metrics.widthPixels / metrics.xdpi.toDouble(), metrics.heightPixels / metrics.ydpi.toDouble())
}

fun getScreenResolution(context: Context): String =
    displayMetrics(context).let { "${it.widthPixels}x${it.heightPixels}" }

/**
 * Empty when the app may not read the phone state.
 */
fun getImei(context: Context): String = try {
    (context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).imei ?: ""
} catch (e: SecurityException) {
    ""
}

/**
 * Total RAM in bytes.
 */
fun getRamSize(context: Context): Long = ActivityManager.MemoryInfo().also {
    (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
}.totalMem

/**
 * Battery level in percent.
 */
fun Context.getBattery(): Int =
    (getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

fun getCurrentDate(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

fun getDeviceLanguage(): String = Locale.getDefault().displayLanguage

fun getDeviceLanguageCode(): String = Locale.getDefault().language

fun getDeviceLocale(): String = Locale.getDefault().toString()

/**
 * The device's log, empty when logcat cannot run.
 */
fun getLogs(): String = try {
    Runtime.getRuntime().exec(arrayOf("logcat", "-d")).inputStream.bufferedReader().use { it.readText() }
} catch (e: IOException) {
    ""
}

private fun Context.activeNetworkType() =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.type

/**
 * WIFI, MOBILE or OTHER for the active network, empty when offline.
 */
fun Context.getNetworkType(): String = when (activeNetworkType()) {
    null -> ""
    ConnectivityManager.TYPE_WIFI -> "WIFI"
    ConnectivityManager.TYPE_MOBILE -> "MOBILE"
    else -> "OTHER"
}

fun Context.getAppVersion(): String = packageManager.getPackageInfo(packageName, 0).versionName ?: ""

/**
 * Answers once, posted to the main looper, with the newest last known location of the enabled
 * providers, or null when there is none or the location permission is not granted.
 */
fun getLocation(context: Context, listener: OnLocationGetListener) {
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val location =
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) null
        else manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
    Handler(Looper.getMainLooper()).post { listener.onLocationGet(location) }
}

/**
 * Answers once with the signal level (0 to 4) of the active wifi or mobile network, or an empty
 * string when there is none.
 */
fun Context.getNetworkStrength(listener: OnStrengthGetListener) {
    val level = when (activeNetworkType()) {
        ConnectivityManager.TYPE_WIFI -> WifiManager.calculateSignalLevel(
            (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo.rssi, 5)
        ConnectivityManager.TYPE_MOBILE -> (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).signalStrength?.level
        else -> null
    }
    listener.onSignalStrengthGet(level?.toString() ?: "")
}
