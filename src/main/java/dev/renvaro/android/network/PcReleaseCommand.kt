/*
 * Serializable release request where the defaults already form a valid release, so callers supply
 * only the source.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcReleaseCommand(
    val action: PcAction = PcAction.RELEASE,
    val acknowledgeRelease: Boolean = true,
    val source: PcReleaseSource
) {
    /**
     * require throws IllegalArgumentException for any other action or a false acknowledgement, so
     * no such instance is ever built.
     */
    init {
        require(action == PcAction.RELEASE)
        require(acknowledgeRelease) { "Releasing a Pokémon requires explicit acknowledgement." }
    }
}
