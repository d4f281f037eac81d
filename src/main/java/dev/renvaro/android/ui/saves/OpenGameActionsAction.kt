/*
 * A callable bound to one game that asks the store to open that game's action menu by gameSaveId.
 */
package dev.renvaro.android.ui.saves

import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.saves.GameSavesUiStore

internal class OpenGameActionsAction(
    private val store: GameSavesUiStore,
    private val game: GameRegistration
) : () -> Unit {
    override fun invoke() { store.openActionMenu(game.gameSaveId) }
}
