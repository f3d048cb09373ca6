package am.appwise.reportingtool.listeners

/**
 * Told when the user asks the menu to stop opening on shake.
 */
interface DisableShakeCallback {
    fun disableShake()
}
