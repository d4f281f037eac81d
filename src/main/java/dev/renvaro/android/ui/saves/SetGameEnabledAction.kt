/*
 * Adapts a two-argument callback to the (Boolean) -> Unit shape by fixing the game argument.
 */
package dev.renvaro.android.ui.saves

import dev.renvaro.android.data.GameRegistration

internal class SetGameEnabledAction(
    private val onSetEnabled: (GameRegistration, Boolean) -> Unit,
    private val game: GameRegistration
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = onSetEnabled(game, enabled)
}
