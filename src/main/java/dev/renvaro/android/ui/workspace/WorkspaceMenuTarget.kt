package dev.renvaro.android.ui.workspace

/**
 * Keys for the workspace menu entries, one value per entry. focusVertical tells which arrow keys
 * reach an entry: the list rows are stepped through with Up/Down, the header's close button with
 * Left/Right.
 */
internal enum class WorkspaceMenuTarget(val focusVertical: Boolean = true) {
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
    CLOSE(focusVertical = false)
}
