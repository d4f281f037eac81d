/*
 * Holds the serializable result of staging an event, and its init block rejects inconsistent field
 * combinations as soon as an instance is built. Direct Pokémon delivery must carry a Pokémon
 * placed at the reported box and slot, while every other delivery method must carry none of those
 * three.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class StageEventResult(
    val pendingBatchId: String,
    val message: String,
    val snapshotHash: String,
    val catalogVersion: String,
    val distributionTitle: String,
    val deliveryMethod: EventDeliveryMethod,
    val rewardKind: EventRewardKind,
    val claimInstructions: List<String>,
    val giftSlot: Int? = null,
    val wonderCardSlot: Int? = null,
    val box: Int? = null,
    val slot: Int? = null,
    val nextDestinationBox: Int? = null,
    val nextDestinationSlot: Int? = null,
    val pokemon: PcPokemon? = null,
) {
    /**
     * Each failed require throws IllegalArgumentException with the given message.
     */
    init {
        require(pendingBatchId.isNotBlank()) { "A pending Sync All batch is required." }
        require(EventSha256.matches(snapshotHash)) {
            "A lowercase SHA-256 output hash is required."
        }
        require(catalogVersion.isNotBlank() && catalogVersion.length <= 512) {
            "A bounded event catalog version is required."
        }
        // Between one and twelve instructions inclusive, so an empty list fails.
        require(claimInstructions.isNotEmpty() && claimInstructions.size <= 12) {
            "An event result must provide bounded claim instructions."
        }
        // Both null or both set, so box 3 with a null slot fails.
        require((nextDestinationBox == null) == (nextDestinationSlot == null)) {
            "The next event destination must include both a Box and slot, or neither."
        }
        if (deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
            require(rewardKind == EventRewardKind.POKEMON && pokemon != null && box != null && slot != null) {
                "Direct event generation must return its Pokémon and Box destination."
            }
            // The earlier require smart-casts pokemon to non-null, so a Pokémon at box 2 slot 5
            // reported as slot 6 fails here.
            require(pokemon.box == box && pokemon.slot == slot) {
                "The generated Pokémon must match its reported Box destination."
            }
        } else {
            require(pokemon == null && box == null && slot == null) {
                "Authentic event delivery cannot return a directly generated Pokémon."
            }
        }
    }
}
