/*
 * Links an existing cloud game to a local save: it checks the game is enabled and copies the
 * picked document. It then saves a registration reusing the cloud game's id, code and name,
 * refreshes the workspace and calls done.
 */
package dev.renvaro.android

import android.net.Uri

import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.network.CloudGame

internal class LinkCloudGameTask(
    private val viewModel: AppViewModel,
    private val game: CloudGame,
    private val uri: Uri,
    private val done: () -> Unit,
) {
    suspend fun run() {
        val session = viewModel.captureAuthSession()
        // Checked before copying, so a disabled game throws without creating a local copy.
        require(game.enabled) { "Enable this cloud game before linking it." }
        val copied = viewModel.prepareLocalSave(uri)
        viewModel.requireCurrentSession(session)
        viewModel.app.database.dao().save(
            GameRegistration(
                gameSaveId = game.id,
                expectedGameCode = game.gameCode,
                displayName = game.displayName,
                documentUri = copied,
                lastUploadedHash = null,
                accountId = session.accountId,
            ),
        )
        viewModel.workspace.refresh(resetPageIndexes = false)
        done()
    }
}
