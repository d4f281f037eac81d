/*
 * Renders the body of a confirmation dialog for releasing one or more Pokémon as a centered column
 * inside the caller's column. The headline and warning text are built from the count, a preview
 * string with an overflow count, and the number of held items. Any error held in the workspace
 * state is shown below them. Both buttons call store.chooseRelease, with false for Back and true
 * for release, and review.confirmSelected decides which of the two is drawn with emphasis.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.workspace.ReleaseReview
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.displayName

@Composable
internal fun ColumnScope.ReleasePokemonDialogContent(
    count: Int,
    review: ReleaseReview,
    heldItems: Int,
    state: WorkspaceUiState,
    preview: String,
    extra: Int,
    store: WorkspaceStore,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.error,
        )
        // When count is 1, single() requires review.sources to hold exactly one entry and throws
        // otherwise, so count and sources must agree.
        Text(
            text = if (count == 1) "Release ${review.sources.single().pokemon.displayName}?" else "Release $count Pokémon?",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        Text(
            text = buildString {
                append(preview)
                // extra counts the names left out of preview; for example, preview "A, B" with
                // extra 3 reads "A, B and 3 more will be permanently removed when you run Sync
                // All."
                if (extra > 0) append(" and $extra more")
                append(" will be permanently removed when you run Sync All.")
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        // This line only appears for a positive count: 1 uses the singular sentence, and any
        // larger count is quoted in the plural one.
        if (heldItems > 0) {
            Text(
                text = if (heldItems == 1) "This Pokémon is holding an item, which will also be lost." else "$heldItems selected Pokémon hold items, which will also be lost.",
                color = MaterialTheme.renvaRoColors.warningText,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            "This action is staged first, but cannot be undone after a successful sync.",
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        // A non-null error from the shared workspace state is shown here, so a failure the store
        // reports appears inside this dialog.
        state.error?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                textAlign = TextAlign.Center,
            )
        }
        // Each button takes weight 1f, so the two split the row width equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // While confirm is not selected, Back gets the tonal fill and is the emphasized
            // choice; otherwise it drops to outlined.
            if (!review.confirmSelected) {
                FilledTonalButton(
                    onClick = { store.chooseRelease(false) },
                    modifier = Modifier.weight(1f),
                ) { Text("Back") }
            } else {
                OutlinedButton(
                    onClick = { store.chooseRelease(false) },
                    modifier = Modifier.weight(1f),
                ) { Text("Back") }
            }

            // The release button keeps the "confirm-release" test tag in both styles, and it is
            // filled with the error colors only when confirmSelected is true.
            if (review.confirmSelected) {
                Button(
                    onClick = { store.chooseRelease(true) },
                    modifier = Modifier.weight(1f).testTag("confirm-release"),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { ReleaseLabelButtonContent(count) }
            } else {
                OutlinedButton(
                    onClick = { store.chooseRelease(true) },
                    modifier = Modifier.weight(1f).testTag("confirm-release"),
                ) { ReleaseLabelOutlinedButtonContent(count) }
            }
        }
    }
}
