package dev.renvaro.android.workspace

/**
 * File-private. A cursor paired with a box id that may be null.
 */
private data class CloudCursorLocation(
    val boxId: String?,
    val cursor: WorkspaceCursor
)
