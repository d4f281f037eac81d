package dev.renvaro.android.ui.dex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

/**
 * onOpenRelated is forwarded unchanged, so the section decides which String it is called with.
 */
internal class PokemonRelatedItem(
    private val loaded: PokemonDetail,
    private val onOpenRelated: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PokemonRelatedSection(detail = loaded, onOpenRelated = onOpenRelated)
    }
}
