/*
 * start puts the mode and the activity name into the intent's extras. onCreate reads the mode into
 * report and tints the action bar and status bar from ReportingTool's colours. On first creation
 * only, it decodes the cached file named report from cacheDir and passes it, with the name, to a
 * new SendFeedbackFragment. Whatever registered through setOnSendClickListener is called on any
 * menu selection.
 */
package am.appwise.reportingtool.view.activity

import am.appwise.reportingtool.R
import am.appwise.reportingtool.ReportingTool
import am.appwise.reportingtool.view.fragment.SendFeedbackFragment
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import java.io.File

/**
 * The report screen: shows SendFeedbackFragment with the screenshot that ReportingDialog cached,
 * and a Send action that calls the fragment back.
 */
class ReportBugActivity : Activity() {

    /**
     * true for a bug report, false for feedback.
     */
    var report: Boolean = false
    /**
     * Null until something registers, so a tap on Send before that does nothing.
     */
    private var onSendClickListener: OnSendClickListener? = null

    interface OnSendClickListener {
        fun onSendClick()
    }

    companion object {
        private const val REPORT = "report"
        private const val ACTIVITY = "activity"

        fun start(context: Context, report: Boolean, activityName: String) {
            context.startActivity(Intent(context, ReportBugActivity::class.java)
                .putExtra(REPORT, report)
                .putExtra(ACTIVITY, activityName))
        }
    }

    fun setOnSendClickListener(listener: OnSendClickListener) {
        onSendClickListener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report_bug)
        report = intent.getBooleanExtra(REPORT, false)
        actionBar?.setBackgroundDrawable(ColorDrawable(ReportingTool.colorPrimary))
        window.statusBarColor = ReportingTool.colorPrimaryDark
        // After recreation the fragment manager restores the fragment, so the bitmap is not
        // decoded and passed again.
        if (savedInstanceState == null) {
            val bitmap = BitmapFactory.decodeFile(File(cacheDir, "report").path)
            fragmentManager.beginTransaction()
                .replace(R.id.container, SendFeedbackFragment.newInstance(bitmap, intent.getStringExtra(ACTIVITY) ?: ""))
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    /**
     * Send is the only item, so no id check is needed; true is returned even when no listener is
     * set.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        onSendClickListener?.onSendClick()
        return true
    }
}
