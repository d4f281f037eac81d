package dev.renvaro.android.ui.dex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * List item content showing message; onRetry is forwarded to PokemonDetailError unchanged.
 */
internal class PokemonErrorItem(
    private val message: String,
    private val onRetry: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PokemonDetailError(message = message, onRetry = onRetry)
    }
}
