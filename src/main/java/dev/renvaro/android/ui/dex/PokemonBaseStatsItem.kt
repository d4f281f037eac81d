/*
 * Wraps PokemonBaseStats, handing it the loaded PokemonDetail without change.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun StatsContent(
    loaded: PokemonDetail,
) {
        PokemonBaseStats(detail = loaded)
}
