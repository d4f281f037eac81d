package dev.renvaro.android.ui.dex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

/**
 * List item content that renders the collection section for one PokemonDetail.
 */
internal class PokemonCollectionItem(
    private val loaded: PokemonDetail,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PokemonCollectionSection(detail = loaded)
    }
}
