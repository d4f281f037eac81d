/*
 * Renders the move confirmation card: the source Pokémon's sprite, the move's title and
 * description, then a row with a keep-carrying button and a confirm button, each wired to the
 * matching WorkspaceStore action. The stored moveConfirmationChoice decides only which of the two
 * buttons gets the filled style. If it matches neither choice, both buttons are outlined.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.renvaro.android.workspace.MoveConfirmationChoice
import dev.renvaro.android.workspace.PendingMove
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

/** Card body of the move confirmation dialog; the selected choice is drawn as the emphasised button. */
@Composable
internal fun ColumnScope.MoveConfirmationDialogContent(
    move: PendingMove,
    state: WorkspaceUiState,
    store: WorkspaceStore,
    canConfirm: Boolean,
) {
    Column(
        modifier = Modifier.padding(22.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The sprite shows the Pokémon of the move's source slot at a fixed 72dp.
        PokemonSprite(
            pokemon = move.source.pokemon,
            modifier = Modifier.size(72.dp),
        )
        Text(move.title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(
            move.description,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Each button takes weight 1f, so the two split the row's width evenly whatever their
        // labels.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both branches call the same handler with the same enabled rule and differ only in
            // button style, so any change to the action must be made in both. The button is
            // disabled while state.mutating is true.
            if (state.moveConfirmationChoice == MoveConfirmationChoice.KEEP_CARRYING) {
                FilledTonalButton(
                    onClick = store::keepCarrying,
                    modifier = Modifier.weight(1f),
                    enabled = !state.mutating,
                ) {
                    Text("Keep carrying")
                }
            } else {
                OutlinedButton(
                    onClick = store::keepCarrying,
                    modifier = Modifier.weight(1f),
                    enabled = !state.mutating,
                ) {
                    Text("Keep carrying")
                }
            }
            // Unlike keep carrying, this button's enabled state comes only from the caller's
            // canConfirm and not from state.mutating.
            if (state.moveConfirmationChoice == MoveConfirmationChoice.STAGE_MOVE) {
                Button(
                    onClick = store::confirmMove,
                    modifier = Modifier.weight(1f),
                    enabled = canConfirm,
                ) {
                    // An immediate move reads "Move now", and any other move reads "Stage move".
                    // The label does not depend on which choice is selected.
                    Text(if (move.immediate) "Move now" else "Stage move")
                }
            } else {
                OutlinedButton(
                    onClick = store::confirmMove,
                    modifier = Modifier.weight(1f),
                    enabled = canConfirm,
                ) {
                    Text(if (move.immediate) "Move now" else "Stage move")
                }
            }
        }
    }
}
