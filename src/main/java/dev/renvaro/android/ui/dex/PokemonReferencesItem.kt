package dev.renvaro.android.ui.dex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

/**
 * List item content that renders the references section for one PokemonDetail.
 */
internal class PokemonReferencesItem(
    private val loaded: PokemonDetail,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PokemonReferencesSection(detail = loaded)
    }
}
