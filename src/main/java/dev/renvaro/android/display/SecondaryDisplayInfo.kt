/*
 * Holds the id and name of the display a presentation is shown on.
 */
package dev.renvaro.android.display

internal data class SecondaryDisplayInfo(
    val displayId: Int,
    val name: String,
)
