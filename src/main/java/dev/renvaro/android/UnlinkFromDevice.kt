package dev.renvaro.android

import dev.renvaro.android.data.GameRegistration

internal suspend fun AppViewModel.unlinkFromDevice(game: GameRegistration) {
    // Only the local row is removed; no server call is made here.
    app.database.dao().delete(game)
    workspace.refresh(syncCloud = false)
}
