package dev.renvaro.android.display

/**
 * Recovery action required to repair the AYN Thor topology.
 */
internal enum class ThorDisplayRecoveryAction {
    NONE,
    /**
     * Chosen when the host sits on the default top panel.
     */
    FORCE_RECONCILE,
    RELAUNCH_ON_DEFAULT_TOP,
}
