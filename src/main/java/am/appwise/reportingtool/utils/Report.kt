/*
 * Plain value holders: ReportingObject nests Location, Device, Language and Network beside its
 * strings, and the tests read the posted JSON under these same names, such as location.lat,
 * network.type and device.vendor.
 */
package am.appwise.reportingtool.utils

/*
 * The report that SendFeedbackFragment sends as JSON, and the callbacks that gather it.
 */

data class Location(val lat: Double, val lng: Double, val address: String)

/**
 * type is WIFI, MOBILE, OTHER or empty, and strength is a level from 0 to 4 or empty, in the forms
 * that getNetworkType and getNetworkStrength return.
 */
data class Network(val type: String, val strength: String)

data class Language(val name: String, val code: String, val locale: String)

data class Device(
    val vendor: String,
    val model: String,
    val name: String,
    val codename: String,
    val osName: String,
    val osVersion: String,
    val sdkVersion: Int,
    val cpu: String,
    val screenSize: Double,
    val screenResolution: String,
    val imei: String,
    val ram: Long,
    val battery: Int
)

data class ReportingObject(
    val location: Location,
    val device: Device,
    val dateTime: String,
    val sessionId: String,
    val language: Language,
    val network: Network,
    val activityName: String,
    val logs: String,
    val appVersion: String,
    val libraryVersion: String,
    val userData: String,
    val accessToken: String,
    val packageName: String
)

interface OnLocationGetListener {
    fun onLocationGet(fusedLocation: android.location.Location?)
}

interface OnStrengthGetListener {
    fun onSignalStrengthGet(strength: String)
}
