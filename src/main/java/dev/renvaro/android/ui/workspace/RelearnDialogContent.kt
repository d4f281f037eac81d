/*
 * Draws the relearn dialog body from a RelearnUiState and sends every tap to
 * WorkspaceStore.activateRelearnAt with a cursor index, so touch and cursor input share one path.
 * A header shows the sprite and a count out of four, a weighted LazyColumn lists the options, and
 * a bottom row holds cancel and apply. The state's cursorIndex decides which row or button gets
 * the focus ring and the selected semantics flag, while selectedMoveIds drives the checkmarks, the
 * four-move limit and the apply label. The composable holds no state of its own; the list scroll
 * state is passed in, so the scroll position lives outside it.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.RelearnUiState
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.displayName

/**
 * Body of the relearn dialog card: header with sprite, the scrollable move list and the
 * cancel/apply buttons.
 */
@Composable
internal fun RelearnDialogContent(
    moveListState: LazyListState,
    review: RelearnUiState,
    store: WorkspaceStore,
) {
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PokemonSprite(review.source.pokemon, Modifier.size(64.dp), true)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    "Remember moves",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                // The count is the size of selectedMoveIds, so two picks show 2/4; the 4 matches
                // the limit in selectionCheckboxDisabled and the apply button's enabled range.
                Text(
                    "${review.source.pokemon.displayName} · ${review.selectedMoveIds.size}/4 selected",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // weight(1f) gives the list whatever height is left after the header and the buttons, so a
        // long list scrolls while the buttons stay on screen.
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f),
            state = moveListState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys are move ids, so they must be unique across options (Compose rejects duplicate
            // keys), and each row keeps its item state when the list changes.
            itemsIndexed(
                review.options,
                key = { _, move -> move.moveId },
            ) { i, move ->
                val moveIdx = review.options.indexOf(move)
                // Cursor positions share one index space: one slot per move from 0, then
                // applyIndex and cancelIndex. The click handler uses the same index, so tapping and
                // cursor activation reach the same slot.
                val isCursor = review.cursorIndex == moveIdx
                // The row under the cursor is never disabled, even at the limit. For example, with
                // four moves selected, an unselected move is greyed out and ignores taps unless
                // the cursor is on it, while a selected move stays enabled so it can be unchecked.
                val isDisabled = !isCursor && selectionCheckboxDisabled(
                    move.moveId,
                    review.selectedMoveIds,
                    review.selectedMoveIds.size,
                )
                // moveIdx comes from indexOf, the first option equal to move, which is i when no
                // two options are equal; the same value feeds both the cursor check and the click.
                SelectionCheckboxRow(
                    label = move.name,
                    selected = move.moveId in review.selectedMoveIds,
                    enabled = !isDisabled,
                    onClick = { store.activateRelearnAt(moveIdx) },
                    isCursor = isCursor,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The button under the cursor is marked selected in semantics and gets the focus ring.
            val cancelIsCursor = review.cursorIndex == review.cancelIndex
            val applyIsCursor = review.cursorIndex == review.applyIndex
            // A focused cancel button gets a thicker focus-ring border; otherwise the standard outline.
            OutlinedButton(
                onClick = { store.activateRelearnAt(review.cancelIndex) },
                modifier = Modifier.weight(1f).semantics {
                    selected = cancelIsCursor
                },
                border = BorderStroke(
                    width = if (cancelIsCursor) 2.dp else 1.dp,
                    color = if (cancelIsCursor) MaterialTheme.renvaRoColors.focusRing else MaterialTheme.colorScheme.outline,
                ),
            ) { Text("Cancel") }
            // Apply is enabled only with one to four moves selected; with none it is disabled.
            Button(
                onClick = { store.activateRelearnAt(review.applyIndex) },
                modifier = Modifier.weight(1f).semantics {
                    selected = applyIsCursor
                },
                enabled = review.selectedMoveIds.size in 1..4,
                // Only a focused apply button gets a border.
                border = review.cursorIndex.let { if (it == review.applyIndex) BorderStroke(2.dp, MaterialTheme.renvaRoColors.focusRing) else null },
            ) {
                // The label carries the count once something is picked: zero reads Apply, three
                // reads Apply 3.
                val sel = review.selectedMoveIds.size
                Text(if (sel == 0) "Apply" else "Apply $sel")
            }
        }
    }
}

// A move that is not selected cannot be added once four are.
private fun selectionCheckboxDisabled(moveId: Int, selectedMoveIds: List<Int>, selectedCount: Int): Boolean =
    moveId !in selectedMoveIds && selectedCount >= 4

// One checkable row of the relearn list; the row under the cursor gets the focus ring.
@Composable
private fun SelectionCheckboxRow(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit, isCursor: Boolean) {
    // The whole row is the click target, and its enabled flag decides whether taps reach
    // activateRelearnAt. The semantics selected flag marks the cursor row, not the checked state,
    // which the Checkbox shows.
    Row(
        Modifier
            .fillMaxWidth()
            .border(
                width = if (isCursor) 2.dp else 1.dp,
                color = if (isCursor) MaterialTheme.renvaRoColors.focusRing else MaterialTheme.colorScheme.outlineVariant,
                shape = RoundedCornerShape(11.dp),
            )
            .clickable(enabled = enabled, role = Role.Checkbox, onClick = onClick)
            .semantics { this.selected = isCursor }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange gives the checkbox no click handling of its own, so every tap
        // goes through the row's clickable.
        Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
        Spacer(Modifier.width(8.dp))
        // Disabled labels are drawn in onSurface at 38% alpha, so rows blocked by the limit read
        // as dimmed.
        Text(label, color = if (enabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f))
    }
}
