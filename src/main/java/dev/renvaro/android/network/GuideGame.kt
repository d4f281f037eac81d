/*
 * Describes one game's guide data, including its nested locations, as a value that
 * kotlinx.serialization can read and write.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, but id through theme are required.
 */
@Serializable
data class GuideGame(
    val id: String,
    val gameCode: String,
    val name: String,
    val generation: Int,
    val region: String,
    val platform: String,
    val theme: String,
    val artworkPath: String = "",
    val locations: List<GuideLocation> = emptyList(),
    val sources: List<String> = emptyList(),
    val sourceRevision: String = ""
)
