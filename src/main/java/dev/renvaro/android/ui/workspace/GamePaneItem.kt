/*
 * Renders one slot of the selected game box, as an empty slot or a Pokémon slot depending on
 * whether the index holds a Pokémon. It derives per-slot flags such as drop target, carried,
 * focused, bulk-selected and menu visibility from the passed WorkspaceUiState. User gestures are
 * routed back into WorkspaceStore, which owns the state changes, since this item holds only
 * read-only values.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PcBlockedSlot
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.workspace.BulkActionOption
import dev.renvaro.android.workspace.CarrySource
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.PokemonActionOption
import dev.renvaro.android.workspace.PokemonSelection
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.actionOptions
import dev.renvaro.android.workspace.bulkActionOptions

internal class GamePaneItem(
    private val pokemonBySlot: Map<Int, PcPokemon>,
    private val blockedBySlot: Map<Int, PcBlockedSlot>,
    private val state: WorkspaceUiState,
    private val game: PcGame,
    private val store: WorkspaceStore,
    private val bulkMode: Boolean,
    private val bulkSelectionKeys: Set<String>,
    private val bulkSources: List<PokemonSelection>,
    private val bulkPopoverKey: String?,
) {
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        val pokemon = pokemonBySlot[index]
        val blocked = blockedBySlot[index]
        // Only a carry that started in this game counts here, so a carry from another pane leaves
        // carryingFromGame false.
        val carryGame = state.carry as? CarrySource.Game
        val carryingFromGame = carryGame?.gameId == game.id
        // game.slot may throw for this box and index; the failure becomes a null slot and
        // therefore a null dropTarget.
        val slot = runCatching { game.slot(state.selectedBox, index) }.getOrNull()
        // Blocked slots never accept a drop, and occupied slots accept one only while the carry
        // came from this game.
        val dropTarget =
            slot?.let {
                if (blocked != null ||
                    (pokemon != null && !carryingFromGame)
                ) {
                    null
                } else {
                    DropTarget.Game(
                        game.id,
                        game.displayName,
                        it,
                    )
                }
            }
        if (pokemon == null) {
            // The label is one-based, so box 0 at index 4 reads as Box 1, empty slot 5.
            EmptySlot(
                dropTarget,
                store,
                "${game.displayName}, Box ${state.selectedBox + 1}, empty slot ${index + 1}",
                blocked?.reason,
                state.carry != null,
                state.cursor.pane == WorkspacePane.GAME && state.cursor.gameSlot == index,
                {
                    store.focusGame(index)
                    if (bulkMode) store.extendBulkSelectionToSlot(WorkspacePane.GAME, index)
                },
            )
        } else {
            // True only on the exact source slot of a carry from this game, in the box now shown.
            val carried =
                carryGame != null &&
                    carryGame.gameId == game.id &&
                    carryGame.source.box == state.selectedBox &&
                    carryGame.source.slot == index
            // A throwing slot lookup leaves selection null, so the Pokémon can't be bulk-selected,
            // picked up or opened.
            val selection =
                runCatching {
                    PokemonSelection.Game(
                        game.id,
                        game.displayName,
                        game.slot(state.selectedBox, index),
                        blocked?.reason,
                        pokemon,
                    )
                }.getOrNull()
            val selected = selection?.key in bulkSelectionKeys
            val focused =
                state.cursor.pane == WorkspacePane.GAME &&
                    state.cursor.gameSlot == index
            val blockedSlot = blocked != null
            // Drops are offered only while something is carried, never onto the carry's own slot,
            // and not in bulk mode.
            val slotDrop = dropTarget.takeUnless { state.carry == null || carried || bulkMode }
            // Pickup is disabled while carrying or in bulk mode, which makes onLongClick null.
            val slotPickup =
                selection.takeUnless { state.carry != null || bulkMode }
            val menuState = state.actionMenu?.takeIf { it.source.key == selection?.key }
            val slotActions: List<PokemonActionOption> =
                selection?.let { state.actionOptions(it) } ?: emptyList()
            val bulkActions: List<BulkActionOption> = state.bulkActionOptions()
            // Only the slot hosting the bulk popover receives the action index, and other slots
            // get null.
            val selectedBulkAction =
                state.bulkSelection
                    ?.selectedActionIndex
                    ?.takeIf { bulkPopoverKey == selection?.key }
            val bulkCount = bulkSources.size
            PokemonSlot(
                pokemon = pokemon,
                carried = carried,
                bulkSelected = selected,
                bulkExtend = bulkMode,
                focused = focused,
                dimmed = blockedSlot,
                onFocused = {
                    store.focusGame(index)
                    if (bulkMode) store.extendBulkSelectionToSlot(WorkspacePane.GAME, index)
                },
                // Primary tap: extend the bulk selection, cancel or drop the carried Pokémon, or open the overview.
                onClick = {
                    store.focusGame(index)
                    if (bulkMode && selection != null) {
                        store.extendBulkSelection(selection)
                    } else if (carried) {
                        store.clearCarry()
                    } else if (state.carry != null && dropTarget != null) {
                        // This uses the unfiltered dropTarget, which for an occupied slot exists
                        // only when the carry came from this game and the slot isn't blocked.
                        store.requestDrop(dropTarget)
                    } else if (state.carry != null) {
                        // Otherwise the store treats the tap as activation of the slot that
                        // focusGame just focused.
                        store.activateFocusedSlot()
                    } else {
                        // With nothing carried, the tap opens the overview, and a null selection
                        // does nothing.
                        selection?.let(store::openOverview)
                    }
                },
                onLongClick = slotPickup?.let { pickup -> { store.openActions(pickup) } },
                dropTarget = slotDrop,
                store = store,
                actionMenu = menuState,
                actionOptions = slotActions,
                onActionActivated = store::activateActionAt,
                onActionSelected = store::selectActionAt,
                onActionDismiss = store::dismissActions,
                bulkOptions = bulkActions,
                bulkIndex = selectedBulkAction,
                bulkCount = bulkCount,
                onBulkActivated = store::activateBulkActionAt,
                onBulkSelected = store::selectBulkActionAt,
                onBulkDismiss = store::dismissBulkActions,
            )
        }
    }
}
