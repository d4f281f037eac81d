package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.actionOptions
import dev.renvaro.android.workspace.displayName
import dev.renvaro.android.workspace.focusedSelection

// Overview panel for the focused Pokemon, optionally with the action popover on top.
@Composable
private fun WorkspaceOverviewContent(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    showDetails: Boolean,
    includeActionMenu: Boolean,
    modifier: Modifier = Modifier,
) {
    // May be null; the panel then gets no Pokemon.
    val selection = state.focusedSelection()
    // Callbacks are wrapped in remember so their identity stays the same across recompositions.
    // The open-actions callback is null without a focus and is re-keyed on the selection, so it
    // always opens the current one.
    PokemonOverviewPanel(
        selection?.pokemon,
        selectionLocation(state, selection),
        remember(store) { store::closeOverview },
        selection?.let { selected -> remember(store, selected) { { store.openActions(selected) } } },
        modifier.fillMaxSize(),
        showDetails,
        store.overviewDetailScrollOffset,
        store.overviewMoveScrollOffset,
        remember(store) { store::rememberOverviewDetailScrollOffset },
        remember(store) { store::rememberOverviewMoveScrollOffset },
    ) {
        // The popover draws only when this caller allows it and a menu is open; otherwise the slot
        // stays empty.
        if (includeActionMenu) {
            state.actionMenu?.let { menu ->
                PokemonActionPopover(
                    menu.source.pokemon.displayName,
                    state.actionOptions(menu.source),
                    menu.selectedIndex,
                    remember(store) { store::selectAction },
                    remember(store) { store::performAction },
                    remember(store) { store::closeActions },
                )
            }
        }
    }
}
