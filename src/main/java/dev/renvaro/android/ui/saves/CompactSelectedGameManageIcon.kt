package dev.renvaro.android.ui.saves

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import dev.renvaro.android.data.GameRegistration

/**
 * Names the game in the description so screen readers can tell each row's menu button apart.
 */
@Composable
private fun CompactSelectedGameManageIcon(game: GameRegistration) {
    Icon(Icons.Default.MoreVert, contentDescription = "Manage ${game.displayName}")
}
