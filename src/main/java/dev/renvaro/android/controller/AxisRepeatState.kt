/*
 * Tracks a held direction, null by default, and the millisecond time of its next repeat.
 */
package dev.renvaro.android.controller

internal data class AxisRepeatState(
    val heldDirection: ControllerCommand? = null,
    val nextRepeatAtMillis: Long = 0L
)
