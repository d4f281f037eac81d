package dev.renvaro.android

import android.net.Uri

import dev.renvaro.android.data.GameRegistration

internal suspend fun AppViewModel.relinkDocument(game: GameRegistration, uri: Uri, onDone: () -> Unit) {
    val session = captureAuthSession()
    require(game.accountId == session.accountId) { "This Game Save belongs to a different signed-in account." }
    val prepared = prepareLocalSave(uri)
    // Re-checked after preparing the file, since the session may change meanwhile.
    requireCurrentSession(session)
    // Hash and timestamp described the old document, so they are cleared.
    app.database.dao().save(game.copy(localPath = prepared, localHash = null, localModifiedAt = null))
    onDone()
}
