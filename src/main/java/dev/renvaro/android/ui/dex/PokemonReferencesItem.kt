/*
 * Wraps PokemonReferencesSection, passing the loaded PokemonDetail to it as its detail.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun ReferencesContent(
    loaded: PokemonDetail,
) {
        PokemonReferencesSection(detail = loaded)
}
