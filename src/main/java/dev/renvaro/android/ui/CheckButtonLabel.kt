/*
 * Supplies the text for the update-check buttons, showing a checking message while settingsUiState
 * reports a check in progress.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.renvaro.android.AppUpdateUiState

internal class CheckButtonLabel(
  private val update: State<AppUpdateUiState>,
) {
  @Composable
  fun RowScope.render() {
    Text(
      text = if (settingsUiState(update).checking) {
        "Checking\u2026"
      } else {
        "Check for updates"
      },
    )
  }
}
