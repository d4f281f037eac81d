/*
 * Abstracts loading the whole catalog in one suspending call that may throw SyncHttpException.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncHttpException

interface NationalDexRepository {
    @Throws(SyncHttpException::class)
    suspend fun loadNationalDex(): NationalDexCatalog
}
