/*
 * Wraps PokemonGeneralInformation, passing the loaded PokemonDetail through as its detail.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun GeneralContent(
    loaded: PokemonDetail,
) {
        PokemonGeneralInformation(detail = loaded)
}
