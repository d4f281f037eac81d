/*
 * Serializable location record; areas and encounters decode as empty lists when the input omits
 * them.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class GuideLocation(
    val id: String,
    val name: String,
    val category: String,
    val areaCount: Int,
    val areas: List<String> = emptyList(),
    val encounters: List<GuideEncounter> = emptyList()
)
