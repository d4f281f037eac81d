/*
 * Holds a display's id, availability, automatic-placement trust, size and refresh rate.
 */
package dev.renvaro.android.display

internal data class ThorDisplayCandidate(
    val displayId: Int,
    val available: Boolean,
    val trustedForAutomaticPlacement: Boolean,
    val width: Int,
    val height: Int,
    val refreshRate: Float,
)
