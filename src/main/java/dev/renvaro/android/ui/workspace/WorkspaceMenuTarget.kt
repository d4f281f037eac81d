package dev.renvaro.android.ui.workspace

/**
 * Keys for the workspace menu entries, one value per entry.
 */
private enum class WorkspaceMenuTarget {
    SYNC,
    CANCEL_STAGED,
    MESSAGE,
    SWAP,
    REFRESH,
    NATIONAL_DEX,
    EVENTS,
    GUIDE,
    SAVES,
    BACKUPS,
    SETTINGS,
    CLOSE
}
