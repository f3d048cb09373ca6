package am.appwise.reportingtool.listeners

import android.content.Context

/**
 * Shake event listener.
 */
interface OnShakeListener {
    /**
     * Called when a shake gesture has been detected.
     * @param context the context
     */
    fun onShake(context: Context?)
}
