/*
 * Models one event distribution as a serializable record and checks on construction that its
 * fields agree. The reward kind decides which preview fields are needed, the delivery method
 * decides the confirmation flag, and staging availability decides whether a reason is needed.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** A single event distribution with its reward preview, delivery method and claim instructions. */
@Serializable
data class EventDistribution(
    val id: String,
    val generation: Int,
    val rewardKind: EventRewardKind,
    val species: Int? = null,
    val speciesName: String? = null,
    val form: Int? = null,
    val formName: String? = null,
    val variantSlug: String = "",
    val spritePath: String = "",
    val distribution: String,
    val originalTrainer: String? = null,
    val level: Int? = null,
    val isEgg: Boolean? = null,
    val shiny: Boolean = false,
    val shinyPolicy: String? = null,
    val language: String? = null,
    val originGame: String,
    val heldItem: Int? = null,
    val heldItemName: String? = null,
    val moves: List<String> = emptyList(),
    val itemId: Int? = null,
    val itemName: String? = null,
    val quantity: Int? = null,
    val rewards: List<EventReward> = emptyList(),
    val cardId: Int? = null,
    val format: String,
    val deliveryMethod: EventDeliveryMethod,
    val claimInstructions: List<String>,
    val requiresDirectConfirmation: Boolean,
    val canStage: Boolean,
    val blockedReason: String? = null,
) {
    /**
     * Each require throws IllegalArgumentException with its message, so the first broken rule
     * stops construction.
     */
    init {
        require(id.isNotBlank() && id.length <= 512) { "A bounded event identifier is required." }
        require(generation > 0) { "An event generation must be positive." }
        require(distribution.isNotBlank()) { "An event distribution title is required." }
        // One to twelve steps are accepted; an empty list or a list of thirteen fails here.
        require(claimInstructions.isNotEmpty() && claimInstructions.size <= 12) {
            "An event must provide bounded claim instructions."
        }
        require(claimInstructions.all(String::isNotBlank)) { "Event claim instructions cannot be blank." }
        if (rewardKind == EventRewardKind.POKEMON) {
            // Only species, speciesName and form are checked for a Pokémon reward; level, moves
            // and the other optional fields may stay null or empty.
            require(species != null && species > 0 && speciesName != null && speciesName.isNotBlank() && form != null) {
                "A Pokémon event must include its preview."
            }
        } else {
            require(rewards.isNotEmpty()) { "A non-Pokémon event must describe its rewards." }
        }
        // These two branches tie the flag to the method both ways: it must be true for direct
        // Pokémon delivery and false for every other method.
        if (deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON) {
            require(requiresDirectConfirmation && rewardKind == EventRewardKind.POKEMON) {
                "Direct event generation must require confirmation for a Pokémon reward."
            }
        } else {
            require(!requiresDirectConfirmation) { "Authentic event delivery must not require direct-generation confirmation." }
        }
        // A stageable event may still carry a blockedReason; only the unstageable case is checked.
        if (!canStage) {
            require(!blockedReason.isNullOrBlank()) { "An unavailable event must explain why it cannot be staged." }
        }
    }
}
