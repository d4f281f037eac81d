/*
 * Decides whether a controller command on the national dex screen goes to the activity's browse
 * handling, to a Compose modal, or nowhere, and whether a repeated input is dispatched.
 */
package dev.renvaro.android.controller

enum class NationalDexControllerRouting {
    ACTIVITY_BROWSE,
    COMPOSE_MODAL,
    UNHANDLED,
}

internal fun nationalDexControllerRouting(
    nationalDexForeground: Boolean,
    dualDisplay: Boolean,
    controllerModalActive: Boolean,
    browseReady: Boolean = true,
    command: ControllerCommand
): NationalDexControllerRouting = when {
    !nationalDexForeground -> NationalDexControllerRouting.UNHANDLED
    // On a dual display, an active modal takes only standard navigation keys, so other commands
    // are unhandled rather than reaching browsing.
    dualDisplay && controllerModalActive ->
        if (command.standardNavigationKeyCode() != null) {
            NationalDexControllerRouting.COMPOSE_MODAL
        } else {
            NationalDexControllerRouting.UNHANDLED
        }

    dualDisplay && browseReady && (
        command.standardNavigationKeyCode() != null ||
            command == ControllerCommand.OVERVIEW
        ) ->
        NationalDexControllerRouting.ACTIVITY_BROWSE
    else -> NationalDexControllerRouting.UNHANDLED
}

/**
 * A repeated input passes only when the command is directional; a non-repeated input always
 * passes.
 */
internal fun shouldDispatchNationalDexBrowseCommand(
    command: ControllerCommand,
    repeatedInput: Boolean
): Boolean =
    !repeatedInput || command.isDirectional
