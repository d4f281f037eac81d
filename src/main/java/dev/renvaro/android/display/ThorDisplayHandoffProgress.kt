/*
 * Lists four handoff states: IDLE, WAITING, CONFIRMED and TIMED_OUT.
 */
package dev.renvaro.android.display

internal enum class ThorDisplayHandoffProgress {
    IDLE,
    WAITING,
    CONFIRMED,
    TIMED_OUT,
}
