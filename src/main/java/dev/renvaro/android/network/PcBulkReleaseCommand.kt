/*
 * Builds a serializable bulk-release request; init throws IllegalArgumentException on a wrong
 * action, too few or too many sources, or duplicates.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcBulkReleaseCommand(
    val action: PcAction = PcAction.BULK_RELEASE,
    val acknowledgeRelease: Boolean = true,
    val sources: List<PcReleaseSource>
) {
    init {
        require(action == PcAction.BULK_RELEASE)
        // Defaults to true, so only an explicitly passed false fails here.
        require(acknowledgeRelease) { "Bulk release requires explicit acknowledgement." }
        require(sources.size in 1..60) {
            "Choose between one and 60 Pokémon to release."
        }
        require(sources.distinct().size == sources.size) {
            "A Pokémon cannot be selected twice."
        }
    }
}
