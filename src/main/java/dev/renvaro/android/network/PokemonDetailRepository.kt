/*
 * Contract for loading one Pokemon's detail by slug, declared to throw SyncHttpException.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncHttpException

interface PokemonDetailRepository {
    @Throws(SyncHttpException::class)
    suspend fun loadPokemonDetail(slug: String): PokemonDetail
}
