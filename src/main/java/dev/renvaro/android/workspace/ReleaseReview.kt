/*
 * Holds selections to release, never empty; bulk defaults true above one.
 */
package dev.renvaro.android.workspace

data class ReleaseReview(
    val sources: List<PokemonSelection>,
    val bulk: Boolean = sources.size > 1,
    val confirmSelected: Boolean = false,
) {
    init {
        require(sources.isNotEmpty())
    }
}
