/*
 * Passes its arguments unchanged to EventDetails and supplies store::closeDetails as the callback
 * that closes the details overlay.
 */
package dev.renvaro.android.events

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.network.EventDistribution

@Composable
internal fun EventDetailsOverlayContent(
    state: EventUiState,
    event: EventDistribution,
    store: EventStore,
    stageFocus: FocusRequester,
    controllerAnalogScroll: ControllerAnalogScroll,
) {
    EventDetails(state, event, store, stageFocus, controllerAnalogScroll, store::closeDetails)
}
