/*
 * Describes one stored Pokémon as an immutable serializable value: its place (box and slot,
 * optionally with storage kind, area and index), its species and form, battle data such as moves,
 * IVs and EVs, and origin details. The many nullable fields with defaults let a payload omit them.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats every property without a default, such as box, species or moves,
 * as required, so decoding input that lacks one fails. The nested types need serializers of their
 * own.
 */
@Serializable
data class PcPokemon(
    val box: Int,
    val slot: Int,
    val storageKind: PcStorageKind? = null,
    val storageArea: Int? = null,
    val storageIndex: Int? = null,
    val species: Int,
    val form: Int,
    val variantSlug: String,
    val ownedVariantSlugs: List<String>,
    val formName: String? = null,
    val generation: Int? = null,
    val displayOrder: Int? = null,
    val speciesName: String,
    val nickname: String,
    val level: Int,
    val gender: String,
    val shiny: Boolean,
    val nature: String,
    val ability: String,
    val heldItem: Int,
    val heldItemName: String? = null,
    val moves: List<PcPokemonMove>,
    val ivs: PcStats,
    val evs: PcStats,
    val legal: Boolean,
    val isEgg: Boolean = false,
    val wasEgg: Boolean? = null,
    val tradeEvolutions: List<PcTradeEvolution>,
    val types: List<String> = emptyList(),
    val formatGeneration: Int? = null,

    val metDate: String? = null,
    val metLocation: Int? = null,
    val metLocationName: String? = null,
    val metLevel: Int? = null,
    val ball: Int? = null,
    val ballName: String? = null,
    val originalTrainerName: String? = null,
    val originalTrainerId: Int? = null,
    val originalTrainerSecretId: Int? = null,
    val originGame: String? = null,
    val language: String? = null,

    val friendship: Int? = null,
    val experience: Long? = null,
    val fatefulEncounter: Boolean? = null,
    val pokerusState: String? = null,

    val spritePath: String = "",
)
