/*
 * Serializable move entry; type defaults to null when absent from input.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcRelearnMove(
    val moveId: Int,
    val name: String,
    val type: String? = null,
    val pp: Int,
    val currentlyKnown: Boolean,
)
