package dev.renvaro.android.ui.dex

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import dev.renvaro.android.dex.NationalDexControllerZone
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.NationalDexUiState
import dev.renvaro.android.dex.effectiveNationalDexAppearance
import dev.renvaro.android.network.NationalDexVariant
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first

// Lower grid of the national dex: everything past the first 30 entries, kept in sync with the
// stored window start in both directions.
@Composable
private fun NationalDexScrollableLowerGrid(state: NationalDexUiState, visible: List<NationalDexVariant>, store: NationalDexStore, interactive: Boolean)
{
    val lowerEntries = remember(visible) { visible.drop(30) }
    // An empty lower list has lastIndex -1, so the upper bound is raised to 0.
    val lowerGridState = rememberLazyGridState(
        initialFirstVisibleItemIndex = state.dexWindowStart.coerceIn(0, lowerEntries.lastIndex.coerceAtLeast(0)),
    )
    val programmaticSync = remember { mutableStateOf(false) }
    val localInitiatedWindowStart = remember { mutableStateOf<Int?>(null) }
    // Skipping the first emission stops the restored starting index from being written back when
    // the grid appears.
    LaunchedEffect(store, lowerGridState, lowerEntries, interactive, state.controllerModalActive) {
        if (!interactive || state.controllerModalActive) return@LaunchedEffect
        // Only scrolls the user is actively making are pushed to the store.
        snapshotFlow {
            val programmatic = programmaticSync.value
            val inProgress = lowerGridState.isScrollInProgress
            val first = lowerGridState.firstVisibleItemIndex
            Triple(programmatic, inProgress, first)
        }
            .drop(1)
            .distinctUntilChanged()
            .collect scroll@{ (programmatic, inProgress, first) ->
                if (programmatic || !inProgress) return@scroll
                val shownEntries = visible.drop(30)
                if (shownEntries.isEmpty()) return@scroll
                val target = first.coerceIn(0, shownEntries.lastIndex)
                // Remember the index the user scrolled to, so that when the store echoes it back
                // the sync effect below does not jump the grid and fight the drag.
                localInitiatedWindowStart.value = target
                store.selectWindowStart(target)
            }
    }
    LaunchedEffect(state.dexWindowStart, lowerEntries.size, interactive, state.controllerModalActive) {
        if (lowerEntries.isEmpty()) return@LaunchedEffect
        val target = state.dexWindowStart.coerceIn(0, lowerEntries.lastIndex)
        val localStart = localInitiatedWindowStart.value
        // A change the user made themselves is acknowledged once by clearing the marker, and the
        // grid is left alone while that gesture is still moving.
        if (localStart != null && localStart == target) {
            localInitiatedWindowStart.value = null
            if (lowerGridState.isScrollInProgress) return@LaunchedEffect
        }
        // Wait for an ongoing scroll to stop before syncing to the stored window start.
        if (lowerGridState.isScrollInProgress) {
            snapshotFlow { lowerGridState.isScrollInProgress }.first { !it }
        }
        if (lowerGridState.firstVisibleItemIndex == target) return@LaunchedEffect
        // The flag makes the scroll collector ignore this jump, so it is not written back to the
        // store as if the user had scrolled.
        programmaticSync.value = true
        try {
            lowerGridState.scrollToItem(target)
        } finally {
            programmaticSync.value = false
        }
    }

    val gridAppearance = effectiveNationalDexAppearance(state)
    val selectedId = state.selectedVariantId
    val controllerNearbyItemIndex = !state.controllerModalActive &&
        state.controllerZone == NationalDexControllerZone.GRID
    val controllerItemsInteractive = interactive && !state.controllerModalActive
    val emptyGridMessage = if (visible.isEmpty()) "No Pokémon match these filters." else "The current results fit on the upper screen."
    NationalDexDualPanelGrid(
        entries = lowerEntries,
        appearance = gridAppearance,
        selectedVariantId = selectedId,
        controllerNearbyItemIndex = controllerNearbyItemIndex,
        controllerItemsInteractive = controllerItemsInteractive,
        panelModifier = Modifier.fillMaxSize(),
        scrollable = true,
        gridState = lowerGridState,
        canScrollLower = interactive && !state.controllerModalActive && lowerEntries.size > 30,
        emptyMessage = emptyGridMessage,
        onPokemonClick = remember(store) { { entry -> store.openDetails(entry.id) } },
    )
}
