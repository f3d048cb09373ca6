package am.appwise.reportingtool.listeners

/**
 * Dismiss event listener.
 */
interface OnDismissListener {
    /**
     * Called with no arguments once the dismissal has happened.
     */
    fun onDismiss()
}
