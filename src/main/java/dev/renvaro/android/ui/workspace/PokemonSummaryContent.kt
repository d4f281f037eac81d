package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.network.PcPokemon

@Composable
private fun PokemonSummaryContent(pokemon: PcPokemon?, mode: PokemonSummaryMode, focused: Boolean, locationLabel: String) {
    // A null slot still shows a placeholder, laid out for the requested mode.
    if (pokemon == null) {
        EmptyPokemonSummary(mode)
    } else {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Uses the width given to this box rather than the screen; 500dp or more counts as
            // wide.
            val wide = maxWidth >= 500.dp
            when (mode) {
                PokemonSummaryMode.COMPACT -> CompactPokemonSummary(pokemon, focused, locationLabel, wide)
                PokemonSummaryMode.EXPANDED -> ExpandedPokemonSummary(pokemon, focused, locationLabel, wide)
            }
        }
    }
}
