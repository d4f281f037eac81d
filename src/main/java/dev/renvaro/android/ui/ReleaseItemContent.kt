/*
 * Wraps the release details in a full-width elevated card inside a lazy list item. It passes the
 * release, view model and update state unchanged to ElevatedCardContent, which draws the card's
 * body.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import dev.renvaro.android.AppUpdateUiState
import dev.renvaro.android.AppViewModel
import dev.renvaro.android.update.AndroidRelease

internal class ReleaseItemContent(
  private val release: AndroidRelease,
  private val model: AppViewModel,
  private val update: State<AppUpdateUiState>,
) {
  @Composable
  fun LazyItemScope.render() {
    ElevatedCard(
      modifier = Modifier.fillMaxWidth(),
    ) {
      // ElevatedCardContent draws in the card's ColumnScope, which its render extension needs as a
      // receiver.
      with(ElevatedCardContent(release, model, update)) { render() }
    }
  }
}
