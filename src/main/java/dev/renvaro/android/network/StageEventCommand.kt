/*
 * Serializable command identifying a game event, validated on construction;
 * confirmDirectGeneration defaults to false when omitted.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class StageEventCommand(
    val gameId: String,
    val eventId: String,
    val expectedHash: String,
    val expectedCatalogVersion: String,
    val confirmDirectGeneration: Boolean = false,
) {
    init {
        // A failing require throws IllegalArgumentException, so no instance is created; for
        // example, a 201-character gameId or one made only of spaces is rejected.
        require(gameId.isNotBlank() && gameId.length <= 200) { "A bounded game identifier is required." }
        require(eventId.isNotBlank() && eventId.length <= 512) { "A bounded event identifier is required." }
        // expectedHash must fully match the EventSha256 regex.
        require(expectedHash.matches(EventSha256)) { "A lowercase SHA-256 snapshot hash is required." }
        require(expectedCatalogVersion.isNotBlank() && expectedCatalogVersion.length <= 512) {
            "A bounded event catalog version is required."
        }
    }
}
