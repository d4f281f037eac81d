/*
 * Holds a serializable list of PcEvolutionCompatibility entries for kotlinx.serialization.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcEvolutionPreview(val compatibility: List<PcEvolutionCompatibility>)
