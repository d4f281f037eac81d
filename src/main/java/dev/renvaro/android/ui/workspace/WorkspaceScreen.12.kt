package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.bulkSelectionKeys
import dev.renvaro.android.workspace.bulkSelections
import dev.renvaro.android.workspace.focusedSelection
import kotlin.math.ceil

@Composable
fun CloudPane(state: WorkspaceUiState, store: WorkspaceStore, fitEntireBox: Boolean) {
    val workspace = state.workspace
    val vault = workspace?.vault.orEmpty()
    val orderedBoxes = state.orderedVaultBoxes
    val activeBox = state.selectedVaultBox
    val boxCount = if (orderedBoxes.isNotEmpty()) {
        orderedBoxes.size
    } else {
        // Without boxes the page count is the entry count divided by 30, rounded up, with at least
        // one page: 61 entries give 3 pages, and an empty vault still gives 1, so boxCount - 1 is
        // never negative in the clamp below.
        ceil(vault.size.coerceAtLeast(1) / 30.0).toInt()
    }
    // An active box missing from orderedBoxes gives indexOfFirst -1, which is raised to page 0.
    // With no active box, the stored cursor page is clamped to 0..boxCount-1.
    val page = activeBox?.let { box -> orderedBoxes.indexOfFirst { it.id == box.id }.coerceAtLeast(0) }
        ?: state.cursor.cloudPage.coerceIn(0, boxCount - 1)
    // The legacy layout uses 30 slots, the same page size used to split the vault into pages.
    val slotCount = activeBox?.slotsPerBox ?: 30
    // This is recomputed when the vault, the active box or the page changes. In box mode the map
    // is keyed by each entry's own slot. In legacy mode it is keyed by position within the page:
    // page 2 shows vault entries 60..89 as slots 0..29.
    val entriesBySlot = remember(vault, activeBox?.id, page) {
        if (activeBox != null) {
            // Every entry in the active box must carry a slot; requireNotNull throws otherwise. If
            // two entries share a slot, associateBy keeps the later one.
            vault
                .filter { it.boxId == activeBox.id }
                .associateBy { requireNotNull(it.slot) }
        } else {
            // Without boxes the vault is shown in fixed pages of 30 entries.
            vault.drop(page * 30).take(30).mapIndexed { index, entry -> index to entry }.toMap()
        }
    }
    // This counts occupied slots in the shown box or page. The header count and the delete rule
    // below both use it.
    val storedCount = entriesBySlot.size
    val bulkSelections = state.bulkSelections()
    val bulkKeys = state.bulkSelectionKeys()
    val bulkActive = state.bulkSelection?.pane == WorkspacePane.CLOUD
    // The focused selection is used only when it is in the cloud pane and is one of the
    // bulk-selected keys. Otherwise the most recent bulk selection is used, and with no selections
    // the key is null.
    val focusKey = state.focusedSelection()
        ?.takeIf { it.pane == WorkspacePane.CLOUD && it.key in bulkKeys }
        ?.key
        ?: bulkSelections.lastOrNull()?.key
    val gridState = rememberLazyGridState()
    // Keyed on the box id, so switching boxes closes the menu.
    var menuOpen by remember(activeBox?.id) { mutableStateOf(false) }

    // The effect restarts when the pane, box, page or cursor slot changes. It scrolls only while
    // the cursor is in the cloud pane, so moving the cursor in another pane leaves this grid where
    // it is.
    LaunchedEffect(state.cursor.pane, activeBox?.id, page, state.cursor.cloudSlot) {
        if (state.cursor.pane == WorkspacePane.CLOUD) {
            gridState.animateScrollToItem(state.cursor.cloudSlot)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("cloud-box-pane")
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(34.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.renvaRoColors.cloudContainer,
            ) {
                Icon(
                    imageVector = Icons.Default.Laptop,
                    contentDescription = null,
                    modifier = Modifier.padding(7.dp),
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = activeBox?.name ?: "Cloud PC",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("cloud-box-name"),
                )
                Text(
                    text = if (activeBox != null) {
                        "$storedCount / ${activeBox.slotsPerBox} · Cloud PC box ${page + 1} / $boxCount"
                    } else {
                        "Legacy read-only layout · Page ${page + 1} / $boxCount"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BulkSelectionControls(
                state = state,
                store = store,
                pane = WorkspacePane.CLOUD,
            )
            // Box navigation and the box menu are replaced by the bulk controls while any bulk
            // selection is active.
            if (state.bulkSelection == null) {
                IconButton(
                    onClick = { store.stepCloudBox(-1) },
                    enabled = boxCount > 1,
                ) { Icon(Icons.Default.KeyboardArrowLeft, "Previous Cloud PC box") }
                IconButton(
                    onClick = { store.stepCloudBox(1) },
                    enabled = boxCount > 1,
                ) { Icon(Icons.Default.KeyboardArrowRight, "Next Cloud PC box") }
                Box {
                    // Without an active box (legacy layout) the menu stays disabled, which keeps
                    // that layout read-only.
                    IconButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.testTag("cloud-box-menu"),
                        enabled = activeBox != null && !state.interactionBlocked,
                    ) { Icon(Icons.Default.MoreVert, contentDescription = "Cloud PC box actions") }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text("Create box") },
                            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                            onClick = {
                                menuOpen = false
                                store.openCreateVaultBox()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text(if (activeBox?.locked == true) "Unlock and rename" else "Rename or resize") },
                            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            onClick = {
                                menuOpen = false
                                store.openRenameVaultBox()
                            },
                        )
                        DropdownMenuItem(
                            text = { Text(if (activeBox?.locked == true) "Unlock and delete" else "Delete empty box") },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                            enabled = activeBox != null &&
                                orderedBoxes.size > 1 &&
                                storedCount == 0 &&
                                activeBox.reservedSlots.isEmpty(),
                            onClick = {
                                menuOpen = false
                                store.requestDeleteVaultBox()
                            },
                        )
                    }
                }
            }
        }
        // Swiping between boxes is allowed only when there is more than one box and nothing else
        // is in progress or open. The gesture resets whenever the carried entry changes.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("cloud-box-swipe")
                .horizontalBoxSwipe(
                    enabled = boxCount > 1 &&
                            state.bulkSelection == null &&
                            state.actionMenu == null &&
                            !state.blockingDialogActive &&
                            !state.loading &&
                            !state.refreshing &&
                            !state.mutating &&
                            !state.interactionBlocked &&
                            !state.actionLoading,
                    gestureResetKey = state.carry?.key,
                    onPrevious = { store.stepCloudBox(-1) },
                    onNext = { store.stepCloudBox(1) },
                ),
        ) {
            val gridWidth = fittedGridWidth(maxWidth, maxHeight, 6, slotCount, fitEntireBox)
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                state = gridState,
                modifier = Modifier
                    .width(gridWidth)
                    .fillMaxHeight()
                    .align(Alignment.TopCenter),
                userScrollEnabled = !fitEntireBox &&
                    state.actionMenu == null &&
                    state.bulkSelection?.selectedActionIndex == null,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(
                    count = slotCount,
                    key = { index -> "cloud-${activeBox?.id ?: "legacy-$page"}-$index" },
                ) { index ->
                    val slot = index
                    val entry = entriesBySlot[slot]
                    // A commit is offered only on the slot under the cursor, in this pane, while
                    // an entry is being carried.
                    val canCommit = state.cursor.pane == WorkspacePane.CLOUD &&
                        state.cursor.cloudSlot == slot &&
                        state.carry != null
                    val canStartBulk = canStartBulkSelection(state)
                    // The held-selection slot size, gap and column count must match the grid:
                    // 74.dp slot height, 6.dp spacing, 6 columns. Bulk mode cannot start while a
                    // swipe is active.
                    TouchBulkSelectionSlot(
                        entry = entry,
                        pane = WorkspacePane.CLOUD,
                        store = store,
                        bulkMode = bulkActive,
                        bulkKeys = bulkKeys,
                        bulkSelections = bulkSelections,
                        focusKey = focusKey,
                        index = index,
                        canStartHeldSelection = canStartBulk,
                        heldSelectionSlotSize = 74.dp,
                        heldSelectionGap = 6.dp,
                        heldSelectionColumns = 6,
                        heldSelectionSlotCount = slotCount,
                    ) { modifier, mode ->
                        TransferSlot(
                            entry = entry,
                            pane = WorkspacePane.CLOUD,
                            slotNumber = slot + 1,
                            modifier = modifier.height(74.dp),
                            selectedKeys = if (mode) bulkKeys else emptySet(),
                            focusedKey = if (mode) focusKey else null,
                            holdScaleFactor = if (canStartBulk) WORKSPACE_BULK_HOLD_SCALE else null,
                            actionsEnabled = state.actionContext != null &&
                                    !state.loading &&
                                    !state.refreshing &&
                                    !state.mutating &&
                                    !state.interactionBlocked &&
                                    !state.actionLoading,
                            onClick = { store.selectSlot(WorkspacePane.CLOUD, slot) },
                            onTapAction = { action ->
                                store.selectSlot(WorkspacePane.CLOUD, slot)
                                store.runCloudAction(slot, action)
                            },
                            onRequestCommit = if (canCommit) {
                                { store.requestCommit(WorkspacePane.CLOUD, slot) }
                            } else {
                                null
                            },
                            allowBulkMode = !state.swipe.active,
                            controlsEnabled = state.actionMenu == null,
                        )
                    }
                }
            }
        }
    }
}
