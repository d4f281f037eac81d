/*
 * Lays out the body of a release card: a bold version heading, up to four lines of release notes,
 * and a full-width button that calls checkForUpdates with no argument. The button reuses
 * CheckButtonLabel, so its text follows the checking flag. Whether it is enabled is read from the
 * same update state that drives the label.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.update.AndroidRelease

internal class ElevatedCardContent(
  private val release: AndroidRelease,
  private val model: AppViewModel,
  private val update: State<AppUpdateUiState>,
) {
  @Composable
  @Suppress("LongMethod")
  fun ColumnScope.render() {
    Column(
      modifier = Modifier.padding(14.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Version ${release.version} is available",
        fontWeight = FontWeight.Bold,
      )
      Text(
        text = release.releaseNotes.ifBlank { "A new RenvaRo release is ready." },
        maxLines = 4,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodySmall,
      )
      Button(
        onClick = remember(model) { { model.checkForUpdates() } },
        modifier = Modifier.fillMaxWidth(),
        // Disabled while a check or download runs, or an installer is already waiting.
        enabled = !settingsUiState(update).checking &&
          !settingsUiState(update).downloading &&
          settingsUiState(update).pendingInstallerApk == null,
      ) {
        with(CheckButtonLabel(update)) { render() }
      }
    }
  }
}
