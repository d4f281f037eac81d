/*
 * Input helpers for controller events, plus the interval between update checks.
 */
package dev.renvaro.android

import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent

/**
 * True when the motion comes from a joystick or a gamepad; either source alone is enough.
 */
internal fun MotionEvent.isControllerMotion(): Boolean =
    isFromSource(InputDevice.SOURCE_JOYSTICK) || isFromSource(InputDevice.SOURCE_GAMEPAD)

/** Copies this key event with [newKeyCode] in place of its key code. */
internal fun KeyEvent.remappedTo(newKeyCode: Int): KeyEvent =
    KeyEvent(
        downTime,
        eventTime,
        action,
        newKeyCode,
        repeatCount,
        metaState,
        deviceId,
        scanCode,
        flags,
        source
    )

/**
 * 60 × 60 × 1000 = 3,600,000 ms, one hour, computed in Long.
 */
internal const val CONTINUOUS_UPDATE_CHECK_INTERVAL_MS = 60L * 60L * 1000L
