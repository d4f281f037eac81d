/*
 * Names the two areas, games or events, that controller input can focus.
 */
package dev.renvaro.android.events

enum class EventControllerZone {
    GAMES,
    EVENTS,
}
