/*
 * Builds the grid cell renderer for one Cloud PC slot, turning the workspace state and store into
 * either an empty-slot view or an occupied Pokémon slot. Each tap first moves the store's cursor
 * to the slot, then, by mode, extends a bulk selection, ends or completes a carry, or opens the
 * overview. The carry, the action menu and the bulk popover all live in the shared
 * WorkspaceUiState, and this code only decides which slot shows them. The small handler classes in
 * this package wrap single store calls so they can be remembered once per store.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.network.PcVaultEntry
import dev.renvaro.android.network.PcVaultSlot
import dev.renvaro.android.network.PcVaultState
import dev.renvaro.android.workspace.CarrySource
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.PokemonSelection
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.actionOptions
import dev.renvaro.android.workspace.bulkActionOptions

/**
 * Returns a lambda rather than composing directly, so the grid calls it with each slot index;
 * entriesBySlot has no key for empty slots.
 */
internal fun CloudPaneSlotContent(
    entriesBySlot: Map<Int, PcVaultEntry>,
    selectedBox: PcVaultBox?,
    state: WorkspaceUiState,
    visiblePage: Int,
    store: WorkspaceStore,
    bulkMode: Boolean,
    bulkSelectionKeys: Set<String>,
    bulkSources: List<PokemonSelection>,
    bulkPopoverKey: String?
): @Composable LazyGridItemScope.(Int) -> Unit = { slot ->
    val entry = entriesBySlot[slot]
    val reserved = selectedBox != null && selectedBox.reservedSlots.contains(slot)
    // Slots reserved by a staged withdrawal never accept a drop.
    val cloudTarget = if (selectedBox != null && !reserved) {
        DropTarget.Cloud(PcVaultSlot(selectedBox.id, slot), selectedBox.name)
    } else {
        null
    }
    val focused = state.cursor.pane == WorkspacePane.CLOUD && state.cursor.cloudPage == visiblePage && state.cursor.cloudSlot == slot
    val activateSlot: () -> Unit = remember(selectedBox, store, visiblePage, slot, bulkMode) {
        {
            // With a selected box the box id is passed; otherwise the visible page number takes
            // its place.
            if (selectedBox != null) {
                store.focusCloud(selectedBox.id, slot)
            } else {
                store.focusCloud(visiblePage, slot)
            }
            // In bulk mode the selection runs from its anchor up to this slot, on empty slots as
            // well.
            if (bulkMode) {
                store.extendBulkSelectionToSlot(WorkspacePane.CLOUD, slot)
            }
        }
    }
    if (entry == null) {
        // The drop target is passed only while something is carried, and slot labels are 1-based,
        // so slot 0 is read as "empty slot 1".
        EmptySlot(
            if (state.carry == null) null else cloudTarget,
            store,
            if (selectedBox != null) "${selectedBox.name}, empty slot ${slot + 1}" else "Legacy Cloud PC empty slot ${slot + 1}",
            if (reserved) "Reserved by a staged withdrawal" else null,
            state.carry != null,
            focused,
            activateSlot,
            Modifier.testTag("cloud-box-slot-$slot")
        )
    } else {
        val selection = PokemonSelection.Cloud(entry)
        // True only for a Cloud carry with this entry's id; a carry from another pane casts to
        // null and never matches.
        val carried = (state.carry as? CarrySource.Cloud)?.entryId == entry.id
        val pokemon = entry.pokemon
        val queuedInSelection = bulkSelectionKeys.contains(selection.key)
        val pending = entry.state == PcVaultState.PENDING_DEPOSIT
        val recovery = entry.recoveryRequired
        // Keyed on state, so the click reads the carry from the latest state and not a stale one.
        val selectAction: () -> Unit = remember(activateSlot, state, bulkMode, store, selection, carried, cloudTarget) {
            {
                activateSlot()
                val carry = state.carry
                // The order matters: bulk mode wins, then tapping the carried entry again drops
                // the carry, then a carry lands here if the slot can take it (carrying A and
                // tapping B in an unreserved slot requests a drop at this box and slot), and only
                // with no carry does the overview open.
                if (bulkMode) {
                    store.extendBulkSelection(selection)
                } else if (carried) {
                    store.clearCarry()
                } else if (carry != null && cloudTarget != null) {
                    store.requestDrop(cloudTarget)
                } else if (carry != null) {
                    store.activateFocusedSlot()
                } else {
                    store.openOverview(selection)
                }
            }
        }
        // Long press opens the action menu only when nothing is carried and bulk mode is off.
        val longAction: (() -> Unit)? = if (state.carry == null && !bulkMode) {
            remember(store, selection) {
                { store.openActions(selection) }
            }
        } else {
            null
        }
        // No drop while nothing is carried, onto the carried entry itself, or in bulk mode;
        // otherwise cloudTarget, which is null for reserved slots or no box.
        val dropTarget: DropTarget? = if (state.carry == null || carried || bulkMode) null else cloudTarget
        // Only the slot whose selection key matches the menu's source shows the menu.
        val actionMenu = state.actionMenu?.takeIf { it.source.key == selection.key }
        val actionItems = state.actionOptions(selection)
        // Remembered against store, so the handlers keep the same instance across recompositions.
        val onSelectAction = remember(store) { SelectActionAt(store) }
        val onActivateAction = remember(store) { ActivateActionAt(store) }
        val onDismissActions = remember(store) { DismissActions(store) }
        val bulkCommands = state.bulkActionOptions()
        // The popover index is passed only to the slot named by bulkPopoverKey; every other slot
        // gets null.
        val activePopoverIndex = state.bulkSelection?.selectedActionIndex.takeIf { bulkPopoverKey == selection.key }
        val onSelectBulkAction = remember(store) { SelectBulkActionAt(store) }
        val onActivateBulkAction = remember(store) { ActivateBulkActionAt(store) }
        val onDismissBulkActions = remember(store) { DismissBulkActions(store) }
        PokemonSlot(
            pokemon,
            carried,
            queuedInSelection,
            bulkMode,
            focused,
            pending,
            recovery,
            activateSlot,
            selectAction,
            longAction,
            dropTarget,
            store,
            actionMenu,
            actionItems,
            onSelectAction,
            onActivateAction,
            onDismissActions,
            bulkCommands,
            activePopoverIndex,
            bulkSources.size,
            onSelectBulkAction,
            onActivateBulkAction,
            onDismissBulkActions
        )
    }
}
