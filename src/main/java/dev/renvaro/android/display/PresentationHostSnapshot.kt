/*
 * Immutable record of a host display's id, pixel size and refresh rate.
 */
package dev.renvaro.android.display

internal data class PresentationHostSnapshot(
    val displayId: Int,
    val width: Int,
    val height: Int,
    val refreshRate: Float
)
