/*
 * Fits a fixed number of event rows into the surrounding box. It reads the box's maximum height
 * and computes one row height from it. It then forwards that height and the spacing, with the
 * state, store and list state, to EventLazyList, which fills the box.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.EventDistribution

internal class EventListContent(
    private val rowsPerViewport: Int,
    private val state: EventUiState,
    private val events: List<EventDistribution>,
    private val store: EventStore,
    private val interactive: Boolean,
    private val compact: Boolean,
    private val controllerNavigationActive: Boolean,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // This gap is subtracted in the height calculation and also passed to EventLazyList.
        val spacing = 3.dp
        // Split the available height so exactly rowsPerViewport rows fit, including the gaps between them.
        val rowHeight = (boxScope.maxHeight - spacing * (rowsPerViewport - 1)) / rowsPerViewport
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
}
