package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the release button: singular wording when only one Pokémon is staged.
@Composable
internal fun RowScope.ReleaseLabelButtonContent(count: Int) {
    // Zero and every count other than one take the numbered form, e.g. "Release 0".
    Text(text = if (count == 1) "Stage release" else "Release $count")
}
