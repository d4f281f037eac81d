/*
 * Holds one PcGame so that calling the instance inside a composition draws that game's artwork
 * from its code and display name.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcGame

private class GameHeaderArtwork(private val option: PcGame) {
    @Composable
    operator fun invoke() {
        GameArtworkImage(
            gameCode = option.gameCode,
            displayName = option.displayName,
            modifier = Modifier.size(38.dp),
        )
    }
}
