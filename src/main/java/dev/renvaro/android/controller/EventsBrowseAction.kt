/*
 * Actions the events browser performs in response to controller commands.
 */
package dev.renvaro.android.controller

enum class EventsBrowseAction {
    PREVIOUS_EVENT,
    NEXT_EVENT,
    PREVIOUS_GAME,
    NEXT_GAME,
    FOCUS_GAMES,
    FOCUS_EVENTS,
    OPEN_DETAILS,
    BACK,
    SEARCH,
}
