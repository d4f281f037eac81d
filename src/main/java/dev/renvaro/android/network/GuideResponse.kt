/*
 * Holds a serialized guide payload: game summaries, one game, and three optional lists.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * Absent caughtNumbers, linkedGameCodes or species decode as empty lists, but games and game must
 * be present.
 */
@Serializable
data class GuideResponse(
    val games: List<GuideGameSummary>,
    val game: GuideGame,
    val caughtNumbers: List<Int> = emptyList(),
    val linkedGameCodes: List<String> = emptyList(),
    val species: List<GuideSpecies> = emptyList(),
)
