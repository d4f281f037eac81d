/*
 * Renders a full-width outlined button in a lazy list item that calls checkForUpdates on the view
 * model, and takes its label from CheckButtonLabel, which reads the same update state.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.ui.theme.renvaRoCanvasOutlinedButtonColors

internal class CheckButtonItem(
  private val model: AppViewModel,
  private val update: State<AppUpdateUiState>,
) {
  @Composable
  fun LazyItemScope.render() {
    // The button is disabled while either the checking or the downloading flag is set, and both
    // flags are read through settingsUiState on every recomposition.
    val enabled = !settingsUiState(update).checking &&
      !settingsUiState(update).downloading
    OutlinedButton(
      onClick = remember(model) { { model.checkForUpdates(true) } },
      modifier = Modifier.fillMaxWidth(),
      enabled = enabled,
      colors = MaterialTheme.renvaRoCanvasOutlinedButtonColors,
    ) {
      with(CheckButtonLabel(update)) { render() }
    }
  }
}
