/*
 * Wraps PokemonDetailHero, forwarding the entry, the shiny flag and a PokemonDetail that may be
 * null, all unchanged.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun HeroContent(
    entry: NationalDexVariant,
    detail: PokemonDetail?,
    shiny: Boolean,
) {
        PokemonDetailHero(entry = entry, detail = detail, shiny = shiny)
}
