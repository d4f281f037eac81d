/*
 * Deletes through the API first, so a throwing call leaves the local registration and workspace
 * untouched.
 */
package dev.renvaro.android

import dev.renvaro.android.data.GameRegistration

internal class DeleteGameTask(
    private val viewModel: AppViewModel,
    private val game: GameRegistration,
) {
    suspend fun run() {
        viewModel.app.api.deleteGame(game.gameSaveId)
        viewModel.app.database.dao().delete(game)
        viewModel.workspace.refresh(resetPageIndexes = false)
    }
}
