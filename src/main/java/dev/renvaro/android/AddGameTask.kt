/*
 * Registers a new game save: copies the picked document locally, registers the game through the
 * API, saves a registration under the captured account, then refreshes the workspace and calls
 * done.
 */
package dev.renvaro.android

import android.net.Uri

import dev.renvaro.android.data.GameRegistration

internal class AddGameTask(
    private val viewModel: AppViewModel,
    private val uri: Uri,
    private val displayName: String,
    private val gameCode: String,
    private val done: () -> Unit,
) {
    suspend fun run() {
        val session = viewModel.captureAuthSession()
        val copied = viewModel.prepareLocalSave(uri)
        // Checked after the copy and again after the API call, each time against the session
        // captured at the start.
        viewModel.requireCurrentSession(session)
        val response = viewModel.app.api.registerGame(displayName, gameCode)
        viewModel.requireCurrentSession(session)
        viewModel.app.database.dao().save(
            GameRegistration(
                gameSaveId = response.id,
                expectedGameCode = gameCode,
                displayName = displayName,
                documentUri = copied,
                accountId = session.accountId,
            ),
        )
        viewModel.workspace.refresh(resetPageIndexes = false)
        done()
    }
}
