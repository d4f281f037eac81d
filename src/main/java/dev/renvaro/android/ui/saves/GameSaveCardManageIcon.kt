/*
 * Draws the vertical-dots menu icon, labelled with the game's name so each card's manage button is
 * announced distinctly.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import dev.renvaro.android.data.GameRegistration

@Composable
internal fun GameSaveCardManageIcon(game: GameRegistration) {
    Icon(Icons.Default.MoreVert, contentDescription = "Manage ${game.displayName}")
}
