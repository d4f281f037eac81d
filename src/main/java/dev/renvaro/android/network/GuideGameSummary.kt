package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Small read-only shape the Android app needs from the game catalog.
 */
@Serializable
data class GuideGameSummary(
    val id: String,
    val gameCode: String,
    val name: String,
    val generation: Int,
    val region: String,
    val platform: String,
    val theme: String,
    val artworkPath: String = "",
)
