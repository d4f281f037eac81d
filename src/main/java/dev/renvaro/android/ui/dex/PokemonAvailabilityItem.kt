/*
 * Wraps PokemonAvailabilitySection so a loaded PokemonDetail is drawn by it unchanged.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun AvailabilityContent(
    loaded: PokemonDetail,
) {
        PokemonAvailabilitySection(detail = loaded)
}
