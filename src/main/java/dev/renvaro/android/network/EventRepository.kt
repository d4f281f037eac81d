/*
 * Declares suspending calls that load a game's event catalogue and stage an event, each declaring
 * SyncHttpException.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncHttpException

/** Loads event catalogues and stages events. */
interface EventRepository {
    @Throws(SyncHttpException::class)
    suspend fun loadEventCatalog(gameId: String): EventCatalog

    @Throws(SyncHttpException::class)
    suspend fun stageEvent(command: StageEventCommand): StageEventResult
}
