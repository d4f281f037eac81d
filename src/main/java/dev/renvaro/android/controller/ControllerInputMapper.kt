/*
 * Converts Android key codes and joystick axis values into ControllerCommand values and maps
 * navigation commands back to standard key codes. It also holds a pure, timestamp-driven
 * hold-repeat function. That function returns the command to emit now plus the next
 * AxisRepeatState, which the caller must pass back on the next call.
 */
package dev.renvaro.android.controller

import android.view.KeyEvent
import kotlin.math.abs

/**
 * Pure conversion from platform input to RenvaRo's small navigation contract.
 */
object ControllerInputMapper {

    /**
     * An axis counts as pressed at or above this magnitude; e.g. 0.6 is pressed and 0.5 is not.
     */
    const val DEFAULT_AXIS_DEAD_ZONE = 0.55f

    /**
     * Several physical keys share one command, and any other key code yields null.
     */
    fun mapKeyCode(keyCode: Int): ControllerCommand? = when (keyCode) {
        KeyEvent.KEYCODE_DPAD_UP,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP -> ControllerCommand.UP
        KeyEvent.KEYCODE_DPAD_DOWN,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN -> ControllerCommand.DOWN
        KeyEvent.KEYCODE_DPAD_LEFT,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_LEFT -> ControllerCommand.LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT,
        KeyEvent.KEYCODE_SYSTEM_NAVIGATION_RIGHT -> ControllerCommand.RIGHT
        KeyEvent.KEYCODE_BUTTON_A,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_DPAD_CENTER -> ControllerCommand.CONFIRM
        KeyEvent.KEYCODE_BUTTON_B,
        KeyEvent.KEYCODE_ESCAPE,
        KeyEvent.KEYCODE_BACK -> ControllerCommand.CANCEL
        KeyEvent.KEYCODE_BUTTON_X -> ControllerCommand.OVERVIEW
        KeyEvent.KEYCODE_BUTTON_Y -> ControllerCommand.NEXT_GAME
        KeyEvent.KEYCODE_BUTTON_L1 -> ControllerCommand.PREV_BOX
        KeyEvent.KEYCODE_BUTTON_R1 -> ControllerCommand.NEXT_BOX
        KeyEvent.KEYCODE_BUTTON_START,
        KeyEvent.KEYCODE_MENU -> ControllerCommand.MENU
        KeyEvent.KEYCODE_BUTTON_SELECT,
        KeyEvent.KEYCODE_PAGE_DOWN -> ControllerCommand.BULK_SELECT
        else -> null
    }

    /** The hat switch outranks the analog stick when both are past the dead zone. */
    fun mapMotionAxes(
        hatX: Float,
        hatY: Float,
        stickX: Float,
        stickY: Float,
        deadZone: Float = DEFAULT_AXIS_DEAD_ZONE,
    ): ControllerCommand? {
        // Zero would treat every resting axis as pressed, so the allowed range is (0, 1].
        require(deadZone > 0f && deadZone <= 1f) { "Axis dead zone must be in (0, 1]." }
        // The stick is consulted only when the hat yields null.
        return mapVector(hatX, hatY, deadZone) ?: mapVector(stickX, stickY, deadZone)
    }

    private fun mapVector(x: Float, y: Float, deadZone: Float): ControllerCommand? {
        // NaN or infinite readings are treated as centred.
        val safeX = if (abs(x).isFinite()) x else 0f
        val safeY = if (abs(y).isFinite()) y else 0f
        val horizontalPressed = abs(safeX) >= deadZone
        val verticalPressed = abs(safeY) >= deadZone
        if (!horizontalPressed && !verticalPressed) return null
        // Vertical wins ties and larger vertical magnitudes; e.g. (0.7, -0.7) gives UP and (0.9,
        // 0.6) gives RIGHT. Negative Y maps to UP because Android's Y axis grows downward.
        return if (verticalPressed && (!horizontalPressed || abs(safeY) >= abs(safeX))) {
            if (safeY < 0f) ControllerCommand.UP else ControllerCommand.DOWN
        } else {
            if (safeX < 0f) ControllerCommand.LEFT else ControllerCommand.RIGHT
        }
    }
}

/** Canonical keyCode used by existing Compose/native focus navigation. */
fun ControllerCommand.standardNavigationKeyCode(): Int? = when (this) {
    // Only the six navigation commands have a key code; every other command returns null.
    ControllerCommand.UP -> KeyEvent.KEYCODE_DPAD_UP
    ControllerCommand.DOWN -> KeyEvent.KEYCODE_DPAD_DOWN
    ControllerCommand.LEFT -> KeyEvent.KEYCODE_DPAD_LEFT
    ControllerCommand.RIGHT -> KeyEvent.KEYCODE_DPAD_RIGHT
    ControllerCommand.CONFIRM -> KeyEvent.KEYCODE_DPAD_CENTER
    ControllerCommand.CANCEL -> KeyEvent.KEYCODE_BACK
    else -> null
}

/** Deterministic hold-repeat without coroutine or framework dependencies. */
internal fun repeatAxisCommand(
    direction: ControllerCommand?,
    nowMillis: Long,
    state: AxisRepeatState,
    initialDelayMillis: Long = 300L,
    repeatIntervalMillis: Long = 100L,
): AxisRepeatResult {
    require(direction == null || direction.isDirectional) { "Only directional commands can repeat." }
    require(initialDelayMillis >= 0) { "Initial repeat delay cannot be negative." }
    require(repeatIntervalMillis > 0) { "Repeat interval must be positive." }
    // Releasing resets to a default-constructed state, so the next press emits at once.
    if (direction == null) return AxisRepeatResult(null, AxisRepeatState())
    // A new or changed direction emits immediately and schedules the first repeat; e.g. UP at 0 ms
    // with the defaults gives next = 300.
    if (direction != state.heldDirection) {
        return AxisRepeatResult(
            command = direction,
            state = AxisRepeatState(
                heldDirection = direction,
                nextRepeatAtMillis = nowMillis.saturatingAdd(initialDelayMillis),
            ),
        )
    }
    // Continuing the example, a call at 250 ms returns no command and the same state, and a call
    // at 310 ms emits UP with next = 410.
    if (nowMillis < state.nextRepeatAtMillis) return AxisRepeatResult(null, state)
    return AxisRepeatResult(
        command = direction,
        state = AxisRepeatState(
            heldDirection = direction,
            nextRepeatAtMillis = nowMillis.saturatingAdd(repeatIntervalMillis),
        ),
    )
}

/**
 * Clamps at Long.MAX_VALUE instead of wrapping to a negative time; this relies on value being
 * non-negative, which the require checks ensure.
 */
private fun Long.saturatingAdd(value: Long): Long =
    if (this > Long.MAX_VALUE - value) Long.MAX_VALUE else this + value
