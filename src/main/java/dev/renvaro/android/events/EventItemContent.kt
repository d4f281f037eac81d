/*
 * Renders one lazy-list row. It casts the item at the given index to an event and derives focused,
 * selected and staged flags from the shared UI state. It then passes these flags and the optional
 * fixed height to EventRow, along with an action bound to the store that is remembered per store
 * and event.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import dev.renvaro.android.network.EventDistribution

internal class EventItemContent(
    private val items: List<Any?>,
    private val state: EventUiState,
    private val controllerNavigationActive: Boolean,
    private val interactive: Boolean,
    private val compact: Boolean,
    private val rowHeight: Dp?,
    private val store: EventStore,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if this slot holds anything other than an EventDistribution.
        val event = items[index] as EventDistribution
        val controllerFocused = event.id == state.selectedEventId
        // Selection requires the same id match as focus; while controller navigation is active it
        // also requires the events zone, so a row can be focused but not selected.
        val controllerSelected =
            event.id == state.selectedEventId &&
                (!controllerNavigationActive ||
                    state.controllerZone == EventControllerZone.EVENTS)
        // Staged keys are "<gameId>:<eventId>"; a missing game yields "null".
        val staged = state.stagedEventKeys.contains("${state.selectedGame?.id}:${event.id}")
        // While staging is in progress, actions are disabled on every row.
        val actionsEnabled = interactive && !state.staging
        // A null rowHeight leaves the row at its natural height.
        val rowModifier = rowHeight?.let { Modifier.height(it) } ?: Modifier

        EventRow(
            event = event,
            controllerFocused = controllerFocused,
            controllerSelected = controllerSelected,
            staged = staged,
            enabled = actionsEnabled,
            compact = compact,
            modifier = rowModifier,
            onAction = remember(store, event) { EventRowAction(store, event) },
        )
    }
}
