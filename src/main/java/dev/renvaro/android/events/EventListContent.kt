package dev.renvaro.android.events

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.EventDistribution

/**
 * Lays out events so that a fixed number of rows fills the box height.
 */
@Composable
internal fun BoxWithConstraintsScope.EventListContent(
    rowsPerViewport: Int,
    state: EventUiState,
    events: List<EventDistribution>,
    store: EventStore,
    interactive: Boolean,
    compact: Boolean,
    controllerNavigationActive: Boolean,
    listState: LazyListState,
) {
    // Example: maxHeight 300dp and 4 rows give (300 - 3 * 3) / 4 = 72.75dp per row.
    // rowsPerViewport must be at least 1.
    val spacing = 3.dp
    // Split the available height so exactly rowsPerViewport rows fit, including the gaps between them.
    val rowHeight = (maxHeight - spacing * (rowsPerViewport - 1)) / rowsPerViewport
    EventLazyList(
        state = state,
        events = events,
        store = store,
        interactive = interactive,
        compact = compact,
        controllerNavigationActive = controllerNavigationActive,
        listState = listState,
        spacing = spacing,
        rowHeight = rowHeight,
        modifier = Modifier.fillMaxSize(),
    )
}
