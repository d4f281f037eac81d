/*
 * Immutable snapshot that GuideStore replaces by copy, with getters that derive the game, the game
 * list and the selection from the response.
 */
package dev.renvaro.android.guide

import dev.renvaro.android.network.GuideGame
import dev.renvaro.android.network.GuideGameSummary
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.network.GuideResponse

data class GuideUiState(
    val response: GuideResponse? = null,
    val loading: Boolean = false,
    val error: String? = null,
    val selectedLocationId: String? = null,
    val missingOnly: Boolean = false,
    val displayMode: GuideDisplayMode = GuideDisplayMode.CLOSED
) {
    val game: GuideGame?
        get() = response?.game

    val games: List<GuideGameSummary>
        get() = response?.games.orEmpty()

    /**
     * Falls back to the first location when the id is null or unknown, and is null without a game
     * or locations.
     */
    val selectedLocation: GuideLocation?
        get() = game?.locations
            ?.firstOrNull { it.id == selectedLocationId }
            ?: game?.locations?.firstOrNull()

    val lowerDisplayOnly: Boolean
        get() = displayMode == GuideDisplayMode.LOWER_PRESENTATION
}
