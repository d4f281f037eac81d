package dev.renvaro.android.ui.dex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PokemonDetail

/**
 * List item content that renders PokemonDetailHero for one dex entry; all three values pass
 * through unchanged.
 */
internal class PokemonHeroItem(
    private val entry: NationalDexVariant,
    private val detail: PokemonDetail,
    private val shiny: Boolean,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PokemonDetailHero(entry = entry, detail = detail, shiny = shiny)
    }
}
