package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.bulkSelectionKeys
import dev.renvaro.android.workspace.bulkSelections
import dev.renvaro.android.workspace.focusedSelection

// Lays out the selected game: its header, bulk controls, box navigation, and the grid of box slots.
@Composable
private fun GamePane(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onAction: (() -> Unit)?,
    fitEntireBox: Boolean,
) {
    val workspace = state.workspace
    val games = workspace?.games.orEmpty()
    val game = state.selectedGame
    // No games or no selected game shows the empty state and nothing else.
    if (games.isEmpty() || game == null) {
        EmptyGameState(onAction = onAction)
        return
    }
    val gameGridState = rememberLazyGridState()

    val selectedSelections = bulkSelections(state)
    val selectedKeys = bulkSelectionKeys(state)
    val selected = state.bulkSelection?.pane == WorkspacePane.GAME
    // Focus only counts when it sits in the game pane and is one of the bulk-selected keys.
    val focused = focusedSelection(state)?.takeIf { it.pane == WorkspacePane.GAME && it.key in selectedKeys }

    // Falls back to the last bulk selection when no valid focus exists; null when nothing is
    // selected.
    val effectiveFocused = focused?.key ?: selectedSelections.lastOrNull()?.key

    // Scroll grid to cursor position when cursor moves or box changes
    LaunchedEffect(state.cursor.pane, state.selectedBox, state.cursor.gameSlot) {
        if (state.cursor.pane == WorkspacePane.GAME) {
            // Grid item index equals slot index, so the cursor's gameSlot scrolls straight to its
            // tile; the effect restarts whenever pane, box or slot changes.
            gameGridState.animateScrollToItem(state.cursor.gameSlot)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: game name
        GameHeader(
            game,
            games,
            state.linkedGameIds,
            store::selectGame,
            onAction == null,
        )

        // A game that isn't ready shows no box controls or grid.
        if (!game.ready) {
            UnavailableGame(game, onAction)
        } else {
            // Box navigation: < Box X >
            Row(verticalAlignment = Alignment.CenterVertically) {
                BulkSelectionControls(state, store, WorkspacePane.GAME)
                // Box arrows are hidden during bulk selection and disabled when the game has a
                // single box.
                if (state.bulkSelection == null) IconButton(onClick = remember(store) { { store.stepBox(-1) } }, enabled = game.boxCount > 1) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous")
                }
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // selectedBox is zero-based; box 0 is shown as "Box 1".
                    Text("Box ${state.selectedBox + 1}", style = MaterialTheme.typography.titleMedium)
                    // A null storageKind counts as box storage, matching the filter used for the
                    // grid, so the count agrees with the tiles shown, e.g. "18 / 30".
                    val boxedCount = game.pokemon.count { (it.storageKind == null || it.storageKind == dev.renvaro.android.network.PcStorageKind.BOX) && it.box == state.selectedBox }
                    Text("$boxedCount / ${game.slotsPerBox}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (state.bulkSelection == null) IconButton(onClick = remember(store) { { store.stepBox(1) } }, enabled = game.boxCount > 1) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next")
                }
            }

            val pokemonByPosition = remember(game.pokemon, state.selectedBox) {
                // One Pokémon per slot; if two share a slot, associateBy keeps the later one.
                game.pokemon
                    .filter {
                        (it.storageKind == null || it.storageKind == dev.renvaro.android.network.PcStorageKind.BOX) && it.box == state.selectedBox
                    }
                    .associateBy { it.slot }
            }
            val blockedByPosition = remember(game.blockedSlots, state.selectedBox) {
                game.blockedSlots
                    .filter { it.box == state.selectedBox }
                    .associateBy { it.slot }
            }
            // Swiping between boxes needs more than one box and no open menu, dialog, bulk
            // selection, load or pending action.
            val horizontalSwipeEnabled =
                game.boxCount > 1 && state.bulkSelection == null && state.actionMenu == null && !state.blockingDialogActive && !state.loading && !state.refreshing && !state.mutating && !state.interactionBlocked && !state.actionLoading
            val semanticCarryKey = state.carry?.key
            // Remembered per store, so the same lambdas are handed to the swipe modifier on every
            // recomposition.
            val previousBox = remember(store) { { store.stepBox(-1) } }
            val nextBox = remember(store) { { store.stepBox(1) } }
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .horizontalBoxSwipe(
                        enabled = horizontalSwipeEnabled,
                        semanticKey = semanticCarryKey,
                        onPrevious = previousBox,
                        onNext = nextBox,
                    ),
            ) {
                // Boxes of up to 20 slots use 5 columns (20 slots fill 4 rows); larger boxes use 6
                // (30 slots fill 5 rows).
                val savedColumns = if (game.slotsPerBox <= 20) 5 else 6
                val columns = savedColumns
                val gameBoxWidth = fittedGridWidth(maxWidth, maxHeight, savedColumns, game.slotsPerBox, fitEntireBox)

                // The grid scrolls only when the box isn't fitted and no action menu or bulk action is open.
                val canScroll = !fitEntireBox &&
                    state.actionMenu == null &&
                    state.bulkSelection?.selectedActionIndex == null
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.width(gameBoxWidth).fillMaxHeight().align(Alignment.TopCenter),
                    state = gameGridState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    userScrollEnabled = canScroll,
                ) {
                    // Keys include the game id and box, so switching game or box gives every tile
                    // a new identity instead of reusing slot state; indices run 0 to slotsPerBox -
                    // 1 and double as slot numbers.
                    items(count = game.slotsPerBox, key = { index -> "${game.id}-${state.selectedBox}-$index" }) { slotIndex ->
                        val pokemon = pokemonByPosition[slotIndex]
                            val pos = StorageSlot(state.selectedBox, slotIndex)
                            val tilePos = pos
                            val isCursor = state.cursor.pane == WorkspacePane.GAME && sameSlot(state.cursor.gameSlot, pos)
                            SharedPokemonSlot(
                                pokemon = pokemon,
                                recent = state.recentSlotKey == recentKeyForSlot(GAME_KEY, tilePos),
                                location = buildString {
                                    // Both numbers are shown one-based: box 0, slot 0 reads "Box
                                    // 1, slot 1".
                                    append("Box ")
                                    append(state.selectedBox + 1)
                                    append(", slot ")
                                    append(slotIndex + 1)
                                },
                                cursor = isCursor,
                                slotKey = null,
                                carryEnabled = pokemon != null,
                                spriteUrl = pokemon?.let { spriteUrl(game.id, it) },
                                fastSprites = true,
                                blocked = blockedByPosition.containsKey(slotIndex),
                                onClick = {
                                    // Check combined selection (individual + bulk)
                                    val tappedIndividual = selected && bulkSelectionMatchesSlot(effectiveFocused, WorkspacePane.GAME, pos, selectedKeys)
                                    val newFocusedSlot = selected || tappedIndividual
                                    store.customizeRecentGrab(GAME_KEY, tilePos, newFocusedSlot)
                                    val removedSelection = selected && storageSelection(pane = WorkspacePane.GAME, pos = pos) in selectedSelections

                                    // clear transient per-slot feedback if not carrying
                                    if (state.bulkSelection == null && state.carry == null) {
                                        store.clearBulkSelection()
                                    }

                                    // If not in bulk mode AND nothing is selected, show actions for this slot
                                    val emptyContext =
                                        state.bulkSelection == null &&
                                            state.carry == null &&
                                            pokemon == null &&
                                            !blockedByPosition.containsKey(slotIndex)
                                    if (emptyContext) {
                                        store.clearBulkSelection()
                                        // Only an empty, unblocked slot with no bulk selection and
                                        // nothing carried opens the slot action menu.
                                        store.openActionMenu(WorkspacePane.GAME, pos)
                                    } else if (tappedIndividual) {
                                        // Tapping the focused selected slot during bulk mode
                                        // reopens the bulk selection and appends to it.
                                        store.showBulkSelection()
                                        store.appendSelect()
                                    } else {
                                        // Move cursor to tapped slot
                                        store.moveCursorTo(WorkspacePane.GAME, pos)
                                        // In bulk mode, treat as bulk add
                                        if (selected) {
                                            // Any other tap in bulk mode toggles the slot; a slot
                                            // that was already selected also loses its recent-grab
                                            // mark.
                                            store.toggleBulkSelection()
                                            if (removedSelection) store.clearRecentGrab(GAME_KEY, tilePos)
                                        }
                                    }
                                },
                                contentDescription = pokemon?.siteLabel ?: blockedByPosition[slotIndex]?.label ?: "Empty game slot ${slotIndex + 1}",
                            )
                    }
                }
            }
        }
    }
}
