/*
 * Suspending client contract for sync runs: prepare turns sources into a PreparedRun, defaulting
 * resolution to ABORT, and the other calls act on a run by its syncRunId.
 */
package dev.renvaro.android.sync

interface SyncApi {
    @Throws(SyncHttpException::class)
    suspend fun prepare(
        sources: List<PreparedSource>,
        resolution: ConflictResolution = ConflictResolution.ABORT,
    ): PreparedRun

    @Throws(SyncTransportException::class)
    suspend fun complete(syncRunId: String, body: CompleteBody)

    suspend fun fail(syncRunId: String, reason: String)

    @Throws(SyncHttpException::class)
    suspend fun state(syncRunId: String): RunState
}
