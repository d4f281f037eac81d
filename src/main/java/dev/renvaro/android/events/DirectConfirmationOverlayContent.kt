/*
 * Renders the dialog body that asks whether to generate an event reward directly. It shows the
 * event and the selected game from EventUiState, and sends the two button clicks to EventStore as
 * cancelDirectConfirmation or confirmDirectGeneration. Both buttons are disabled while
 * state.staging is true. Focus properties keep directional controller input moving between the two
 * buttons.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.renvaro.android.network.EventDistribution
import dev.renvaro.android.ui.controllerFocusRing

@Composable
internal fun DirectConfirmationOverlayContent(
    event: EventDistribution,
    state: EventUiState,
    destination: String,
    store: EventStore,
    cancelFocus: FocusRequester,
) {
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "Generate ${eventRewardName(event)} directly?",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        // When no game is selected, orEmpty turns the null display name into an empty string, so
        // the line ends with the separator and nothing after it.
        Text("${event.distribution} · ${state.selectedGame?.displayName.orEmpty()}")
        Text(
            "This archived distribution has no Wonder Card, event item, or other original redemption object that RenvaRo can place in this save.",
            fontWeight = FontWeight.SemiBold,
        )
        Text("Confirming asks the save engine to generate the legal event Pokémon in $destination.")
        Text("The result is only staged in the cloud. Sync All is still required before the device save changes.")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            // The cancelFocus requester comes from the caller and is attached only to this button,
            // so any code holding it can move focus straight to Cancel.
            OutlinedButton(
                onClick = store::cancelDirectConfirmation,
                enabled = !state.staging,
                modifier = Modifier
                    .focusRequester(cancelFocus)
                    .focusProperties {
                        // Up, down and left are cancelled, so the only directional move out of
                        // Cancel is right, onto Generate.
                        up = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                        left = FocusRequester.Cancel
                    }
                    .controllerFocusRing(MaterialTheme.shapes.small, !state.staging),
            ) { Text("Cancel") }
            Button(
                onClick = store::confirmDirectGeneration,
                enabled = !state.staging,
                modifier = Modifier
                    .controllerFocusRing(MaterialTheme.shapes.small, !state.staging)
                    .focusProperties {
                        // This mirrors Cancel: up, down and right are cancelled, so the only move
                        // is left, back to Cancel. Controller focus therefore cannot leave the
                        // dialog's two buttons.
                        up = FocusRequester.Cancel
                        down = FocusRequester.Cancel
                        right = FocusRequester.Cancel
                    },
            ) {
                // While staging, both buttons are disabled and this label reads Staging…, so no
                // second confirm or cancel can be sent during a stage.
                Text(if (state.staging) "Staging…" else "Generate directly")
            }
        }
    }
}
