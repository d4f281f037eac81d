package dev.renvaro.android.workspace

/**
 * Data class, so equal columns and itemCount compare equal.
 */
internal data class ControllerGrid(
    val columns: Int,
    val itemCount: Int
)
