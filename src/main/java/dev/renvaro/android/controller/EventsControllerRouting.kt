/*
 * Pure functions for controller input on the events screen. eventsControllerRouting decides
 * whether a command goes to the activity's browse handling, to an open Compose modal, or nowhere.
 * shouldDispatchEventsBrowseCommand filters repeated input. eventsBrowseAction translates a
 * command into an EventsBrowseAction, which depends on the focused zone and on whether
 * dual-display layout is active.
 */
package dev.renvaro.android.controller

import dev.renvaro.android.events.EventControllerZone

/** Mutually exclusive EVENTS controller ownership. */
internal enum class EventsControllerRouting {
    ACTIVITY_BROWSE,
    COMPOSE_MODAL,
    UNHANDLED,
}

/**
 * Checks run in order: a background screen handles nothing. With any overlay open, only commands
 * that have a standard navigation key code go to the modal. Otherwise those commands and OVERVIEW
 * go to browse handling.
 */
internal fun eventsControllerRouting(
    eventsForeground: Boolean,
    detailsOpen: Boolean,
    directConfirmationOpen: Boolean,
    searchOpen: Boolean,
    command: ControllerCommand
): EventsControllerRouting = when {
    !eventsForeground -> EventsControllerRouting.UNHANDLED
    detailsOpen || directConfirmationOpen || searchOpen ->
        if (command.standardNavigationKeyCode() != null) {
            EventsControllerRouting.COMPOSE_MODAL
        } else {
            EventsControllerRouting.UNHANDLED
        }
    command.standardNavigationKeyCode() != null || command == ControllerCommand.OVERVIEW ->
        EventsControllerRouting.ACTIVITY_BROWSE
    else -> EventsControllerRouting.UNHANDLED
}

/**
 * Non-repeated input always dispatches, while repeated input dispatches only for directional
 * commands, so holding CONFIRM cannot trigger it again.
 */
internal fun shouldDispatchEventsBrowseCommand(
    command: ControllerCommand,
    repeatedInput: Boolean,
    controllerZone: EventControllerZone = EventControllerZone.EVENTS,
    dualDisplay: Boolean = false
): Boolean =
    !repeatedInput || command.isDirectional

internal fun eventsBrowseAction(
    command: ControllerCommand,
    controllerZone: EventControllerZone,
    dualDisplay: Boolean
): EventsBrowseAction? =
    if (dualDisplay) {
        // In dual display, UP and DOWN move within the focused zone, while LEFT and RIGHT only
        // switch zones.
        when (command) {
            ControllerCommand.UP ->
                if (controllerZone == EventControllerZone.GAMES) {
                    EventsBrowseAction.PREVIOUS_GAME
                } else {
                    EventsBrowseAction.PREVIOUS_EVENT
                }
            ControllerCommand.DOWN ->
                if (controllerZone == EventControllerZone.GAMES) {
                    EventsBrowseAction.NEXT_GAME
                } else {
                    EventsBrowseAction.NEXT_EVENT
                }
            ControllerCommand.LEFT ->
                EventsBrowseAction.FOCUS_GAMES.takeIf {
                    controllerZone == EventControllerZone.EVENTS
                }
            ControllerCommand.RIGHT ->
                EventsBrowseAction.FOCUS_EVENTS.takeIf {
                    controllerZone == EventControllerZone.GAMES
                }
            ControllerCommand.CONFIRM ->
                if (controllerZone == EventControllerZone.GAMES) {
                    // CONFIRM in the games zone hands focus back to events instead of opening
                    // details.
                    EventsBrowseAction.FOCUS_EVENTS
                } else {
                    EventsBrowseAction.OPEN_DETAILS
                }
            ControllerCommand.CANCEL -> EventsBrowseAction.BACK
            ControllerCommand.OVERVIEW -> EventsBrowseAction.SEARCH
            else -> null
        }
    } else {
        // In single display, vertical input steps through events and horizontal input steps
        // through games, whatever the zone.
        when (command) {
            ControllerCommand.UP -> EventsBrowseAction.PREVIOUS_EVENT
            ControllerCommand.DOWN -> EventsBrowseAction.NEXT_EVENT
            ControllerCommand.LEFT -> EventsBrowseAction.PREVIOUS_GAME
            ControllerCommand.RIGHT -> EventsBrowseAction.NEXT_GAME
            ControllerCommand.CONFIRM -> EventsBrowseAction.OPEN_DETAILS
            ControllerCommand.CANCEL -> EventsBrowseAction.BACK
            ControllerCommand.OVERVIEW -> EventsBrowseAction.SEARCH
            else -> null
        }
    }
