package dev.renvaro.android.workspace

/**
 * A cursor paired with a box id that may be null.
 */
internal data class CloudCursorLocation(
    val boxId: String?,
    val cursor: WorkspaceCursor
)
