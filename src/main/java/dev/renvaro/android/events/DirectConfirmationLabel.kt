/*
 * Renders row text that reads as progress while the state is staging, otherwise as the action.
 */
package dev.renvaro.android.events

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.DirectConfirmationLabel(state: EventUiState) {
    Text(if (state.staging) "Generating…" else "Generate Pokémon")
}
