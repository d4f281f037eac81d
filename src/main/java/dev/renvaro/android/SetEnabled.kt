package dev.renvaro.android

import dev.renvaro.android.data.GameRegistration

internal suspend fun AppViewModel.setEnabled(game: GameRegistration, enabled: Boolean) {
    // Server first: if this throws, the local row is left unchanged.
    app.api.setGameEnabled(game.gameSaveId, enabled)
    app.database.dao().save(game.copy(enabled = enabled))
    workspace.refresh(syncCloud = false)
}
