/*
 * Pairs an optional command, null when none is produced, with the repeat state to carry forward.
 */
package dev.renvaro.android.controller

internal data class AxisRepeatResult(
    val command: ControllerCommand?,
    val state: AxisRepeatState
)
