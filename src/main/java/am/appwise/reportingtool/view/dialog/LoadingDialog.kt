/*
 * The content is only an indeterminate ProgressBar built in onCreate, and the cleared window
 * background leaves the spinner without a visible dialog frame.
 */
package am.appwise.reportingtool.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.widget.ProgressBar

/**
 * Shows an indeterminate progress spinner.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ProgressBar(context).apply { isIndeterminate = true })
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}
