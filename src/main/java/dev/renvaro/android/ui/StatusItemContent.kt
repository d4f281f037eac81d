/*
 * Shows a status string as a small, muted line in a lazy list item, using the palette's
 * canvasMuted colour and the bodySmall style.
 */
package dev.renvaro.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.renvaro.android.ui.theme.RenvaRoPalette

internal class StatusItemContent(
  private val status: String,
) {
  @Composable
  fun LazyItemScope.render() {
    Text(
      text = status,
      color = RenvaRoPalette.canvasMuted,
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
