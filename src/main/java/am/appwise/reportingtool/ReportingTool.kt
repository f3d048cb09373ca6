/*
 * Singleton that holds the reporting dialog's theme colors, user data and access token, and shows
 * the dialog on demand or when the device is shaken. Callers set accessToken and any colors first,
 * then call initTool. initTool fills unset colors from resources, builds the single shared dialog
 * and optionally starts a shake detector. showDialog reuses that dialog, so it needs initTool to
 * have run.
 */
package am.appwise.reportingtool

import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.listeners.OnShakeListener
import am.appwise.reportingtool.utils.ShakeDetector
import am.appwise.reportingtool.view.dialog.ReportingDialog
import android.annotation.SuppressLint
import android.content.Context
import android.hardware.SensorManager
import android.support.v4.content.ContextCompat

/**
 * The object keeps a ReportingDialog built from a Context for the life of the process.
 */
@SuppressLint("StaticFieldLeak")
object ReportingTool {
    /**
     * A value of 0 means unset, and initTool swaps it for a resource color, so a color set to 0
     * (transparent black) is never kept.
     */
    var colorPrimary: Int = 0
    var colorPrimaryDark: Int = 0
    var colorPrimaryLight: Int = 0
    var colorAccent: Int = 0
    var colorContentBackground: Int = 0
    var colorSecondary: Int = 0
    var colorDialogTitle: Int = 0
    var colorInput: Int = 0
    val lightToolbar: Boolean = false
    var userData: String = ""
    var accessToken: String = ""
    private var sensorManager: SensorManager? = null

    /**
     * dialog title
     */
    var dialogtitle: String = ""

    /**
     * Enables showing dialog on device shaking event
     */
    private var showOnShake: Boolean = true

    /**
     * Helper field to keep track of dialog showing status(if it is currently showing or not)
     */
    private var isShowingOnShake = false

    /**
     * Number of times the dialog was shown on shake
     */
    private var showCount = 0

    /**
     * Helper field, we need to keep it in class field to be able to access it in shake event callback
     */
    @SuppressLint("StaticFieldLeak")
    private lateinit var dialog: ReportingDialog

    /**
     * Throws IllegalAccessException when accessToken is empty; no color is resolved and no dialog
     * is built in that case.
     */
    fun initTool(context: Context, showOnShake: Boolean) {
        if (accessToken == "") {
            throw IllegalAccessException("You must set access token to use this lib")
        }
        // For example, colorPrimary 0 becomes R.color.colorPrimary, while any non-zero value is
        // kept.
        colorPrimary = if (colorPrimary == 0) ContextCompat.getColor(context, R.color.colorPrimary) else colorPrimary
        colorPrimaryDark = if (colorPrimaryDark == 0) ContextCompat.getColor(context, R.color.colorPrimaryDark) else colorPrimaryDark
        colorPrimaryLight = if (colorPrimaryLight == 0) ContextCompat.getColor(context, R.color.colorPrimaryLight) else colorPrimaryLight
        colorAccent = if (colorAccent == 0) ContextCompat.getColor(context, R.color.colorAccent) else colorAccent
        colorContentBackground = if (colorContentBackground == 0) ContextCompat.getColor(context, R.color.colorDarkGray) else colorContentBackground
        colorSecondary = if (colorSecondary == 0) ContextCompat.getColor(context, R.color.colorLightGray) else colorSecondary

        colorDialogTitle = if (colorDialogTitle == 0) ContextCompat.getColor(context, R.color.colorLightGray) else colorDialogTitle
        colorInput = if (colorInput == 0) ContextCompat.getColor(context, R.color.colorDarkGray) else colorInput

        dialog = ReportingDialog(context)
        // The parameter showOnShake shadows the field, so the field is reached through
        // ReportingTool; once cleared, later shakes are ignored.
        dialog.disableShake = object : DisableShakeCallback {
            override fun disableShake() {
                ReportingTool.showOnShake = false
            }
        }
        // Only the parameter decides whether a detector is registered.
        if (showOnShake) {
            //init shake listener
            sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
            val shakeDetector = ShakeDetector(context, object : OnShakeListener {
                override fun onShake(context: Context?) {
                    if (!ReportingTool.showOnShake)
                        return
                    // Ignores repeated shakes while the dialog is open; the dismiss listener
                    // clears the flag.
                    if (isShowingOnShake) {
                        return
                    } else {
                        showCount++
                        if (showCount in 5..6)
                            dialog.setShowShake(true)
                        dialog.show()
                        isShowingOnShake = true
                        dialog.setOnDismissListener { isShowingOnShake = false }
                    }
                }
            })
            // If the system returns no SensorManager, the detector is never started.
            sensorManager?.let { shakeDetector.start(it) }
        }
    }

    fun showDialog() {
        if (accessToken == "") {
            throw IllegalAccessException("You must set access token to use this lib")
        }
        // dialog is lateinit, so calling this before initTool throws
        // UninitializedPropertyAccessException.
        dialog.show()
    }
}
