/*
 * Wraps PokemonRelatedSection, forwarding the loaded PokemonDetail and the String callback
 * onOpenRelated unchanged.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable
import dev.renvaro.android.network.PokemonDetail

@Composable
internal fun RelatedContent(
    loaded: PokemonDetail,
    onOpenRelated: (String) -> Unit,
) {
        PokemonRelatedSection(detail = loaded, onOpenRelated = onOpenRelated)
}
