/*
 * Suspending guide source; loading may throw SyncHttpException, and gameId defaults to null.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncHttpException

interface GuideRepository {
    @Throws(SyncHttpException::class)
    suspend fun loadGuide(gameId: String? = null): GuideResponse
}
