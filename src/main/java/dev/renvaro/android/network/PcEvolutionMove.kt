/*
 * Serializable move with id, name and pp; type may be absent when decoding.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcEvolutionMove(
    val moveId: Int,
    val name: String,
    val type: String? = null,
    val pp: Int,
)
