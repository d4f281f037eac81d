package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/** A trade evolution with its required item and whether it is eligible. */
@Serializable
data class PcTradeEvolution(
    val species: Int,
    val form: Int,
    val name: String,
    val method: String,
    val requiredItem: Int,
    val requiredItemName: String? = null,
    val eligible: Boolean,
    val reason: String? = null,
)
