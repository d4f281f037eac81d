/*
 * Restores a game's latest backup by delegating to the app's backup store.
 */
package dev.renvaro.android

import dev.renvaro.android.data.GameRegistration

internal suspend fun AppViewModel.restoreGame(game: GameRegistration) {
    app.backupStore.restoreLatest(game)
}
