/*
 * Wraps PokemonDetailError, forwarding the message and the retry callback unchanged.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.Composable

@Composable
internal fun ErrorContent(
    message: String,
    onRetry: () -> Unit,
) {
        PokemonDetailError(message = message, onRetry = onRetry)
}
