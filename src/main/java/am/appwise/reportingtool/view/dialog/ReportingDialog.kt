/*
 * Shows a reporting menu styled with ReportingTool's colours and title. Its entries capture the
 * hosting activity and open ReportBugActivity, turn off shake detection through a callback, or
 * open an email composer. Both report entries follow the same order: screenshot the activity's
 * root view, write it as a PNG to a fixed cache file, start ReportBugActivity with a
 * bug-or-feedback flag and the activity's class name, then dismiss.
 */
package am.appwise.reportingtool.view.dialog

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.listeners.DisableShakeCallback
import am.appwise.reportingtool.utils.screenshot
import am.appwise.reportingtool.view.activity.ReportBugActivity

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class ReportingDialog(private val hostContext: Context) : Dialog(hostContext) {

    /**
     * Told when the shake entry is tapped; if it is null, the tap only hides the entry and
     * dismisses.
     */
    var disableShake: DisableShakeCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reporting)
        // A transparent window background means only the layout's own drawables are drawn, not the
        // default dialog frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val headerBg =
                ContextCompat.getDrawable(context, R.drawable.bg_main_header).apply {
                    // SRC_IN keeps the drawable's alpha shape and replaces its colour with the
                    // accent; the safe call allows for a null drawable.
                    this?.setColorFilter(
                            ReportingTool.colorAccent,
                            PorterDuff.Mode.SRC_IN
                    )
                }

        // setBackground only exists from Jelly Bean on, so older versions use
        // setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            findViewById<FrameLayout>(R.id.header).background = headerBg
        } else {
            findViewById<FrameLayout>(R.id.header).setBackgroundDrawable(headerBg)
        }

        findViewById<AppCompatTextView>(R.id.title).setTextColor(ReportingTool.colorDialogTitle)
        findViewById<AppCompatTextView>(R.id.title).text = ReportingTool.dialogtitle

        // setup buttons
        findViewById<LinearLayout>(R.id.bug).setOnClickListener { reportABug() }
        findViewById<LinearLayout>(R.id.feedback).setOnClickListener { sendFeedback() }
        findViewById<LinearLayout>(R.id.shake).setOnClickListener { disableShake() }
        findViewById<AppCompatImageView>(R.id.logo).setOnClickListener { sendEmailToAppwise() }
    }

    private fun reportABug() {
        // The cast requires the dialog to be created with an Activity context; any other Context
        // throws ClassCastException.
        val bmp = (hostContext as Activity).window.decorView.rootView.screenshot()
        cacheBitmap(bmp)
        // true marks a bug report; the activity's canonical class name tells the report which
        // screen it came from.
        ReportBugActivity.start(hostContext, true, hostContext.javaClass.canonicalName)
        dismiss()
    }

    private fun sendFeedback() {
        val bmp = (hostContext as Activity).window.decorView.rootView.screenshot()
        cacheBitmap(bmp)
        // false marks feedback rather than a bug.
        ReportBugActivity.start(hostContext, false, hostContext.javaClass.canonicalName)
        dismiss()
    }

    private fun cacheBitmap(bmp: Bitmap) {
        // The fixed name means each capture overwrites the one before.
        val f = File(context.cacheDir, "report")
        try {
            val fos = FileOutputStream(f)
            // PNG is lossless, so the quality value of 100 has no effect.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            // Write failures are only logged; the caller still starts ReportBugActivity
            // afterwards.
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    private fun disableShake() {
        // The entry is hidden before dismissing, so it stays hidden if this same instance is shown
        // again.
        findViewById<LinearLayout>(R.id.shake).visibility = View.GONE
        dismiss()
        disableShake?.disableShake()
    }

    /**
     * Needs the content view set in onCreate, so call it only after the dialog has been created or
     * shown.
     */
    fun setShowShake(show: Boolean) {
        if (show)
            findViewById<LinearLayout>(R.id.shake).visibility = View.VISIBLE
        else
            findViewById<LinearLayout>(R.id.shake).visibility = View.GONE
    }

    private fun sendEmailToAppwise() {

        val sendEmailIntent = Intent(Intent.ACTION_SENDTO)
        sendEmailIntent.type = "text/plain"
        sendEmailIntent.data = Uri.parse("mailto:")
        sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(""))
        sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "Reporting tool")
        context.startActivity(sendEmailIntent)

    }
}
