package dev.renvaro.android.workspace

/**
 * File-private. Data class, so equal columns and itemCount compare equal.
 */
private data class ControllerGrid(
    val columns: Int,
    val itemCount: Int
)
