/*
 * A callable bound to one game that passes its gameSaveId to the store's selectGameForController
 * and returns whatever that call returns.
 */
package dev.renvaro.android.ui.saves

import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.saves.GameSavesUiStore

internal class SelectGameAction(
    private val store: GameSavesUiStore,
    private val game: GameRegistration
) : () -> Unit {
    override fun invoke() = store.selectGameForController(game.gameSaveId)
}
