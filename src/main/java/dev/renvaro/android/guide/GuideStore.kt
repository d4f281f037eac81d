/*
 * Holds the guide screen state in a StateFlow and fetches guide data from the repository on a
 * coroutine scope. Every public action updates the state at once, while ensureLoaded, refresh,
 * selectGame and showOnLowerDisplay all go through load, which marks loading and launches a
 * repository call. A generation counter, raised by each load and by reset, lets results from
 * superseded calls be dropped. The last chosen location for each game id is remembered, so
 * returning to a game restores it if it still exists.
 */
package dev.renvaro.android.guide

import dev.renvaro.android.network.GuideRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class GuideStore(
    private val repository: GuideRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
) {
    private val _state = MutableStateFlow(GuideUiState())
    val state: StateFlow<GuideUiState> = _state.asStateFlow()
    /**
     * Raised on every load and reset; a launched load applies its result only while its captured
     * value still matches.
     */
    private var requestGeneration = 0L
    /**
     * Maps a game id to its last selected location id; it is kept across loads and emptied only by
     * reset.
     */
    private val locationsByGame = mutableMapOf<String, String>()

    fun ensureLoaded() {
        // Starts at most one initial load, skipping when a response exists or a load is running.
        if (_state.value.response == null && !_state.value.loading) {
            load(null)
        }
    }

    fun refresh() {
        load(_state.value.game?.id)
    }

    fun selectGame(gameId: String) {
        if (gameId == _state.value.game?.id || _state.value.loading) {
            return
        }
        load(gameId)
    }

    fun selectLocation(locationId: String) {
        val game = _state.value.game ?: return
        // Ids not in the current game's locations are ignored, leaving the state and memory
        // unchanged.
        if (game.locations.none { it.id == locationId }) {
            return
        }
        locationsByGame[game.id] = locationId
        _state.update { current ->
            current.copy(selectedLocationId = locationId)
        }
    }

    fun setMissingOnly(enabled: Boolean) {
        _state.update { current ->
            current.copy(missingOnly = enabled)
        }
    }

    fun showOnLowerDisplay() {
        _state.update { current ->
            current.copy(displayMode = GuideDisplayMode.LOWER_PRESENTATION)
        }
        ensureLoaded()
    }

    fun hideFromLowerDisplay() {
        _state.update { current ->
            current.copy(displayMode = GuideDisplayMode.CLOSED)
        }
    }

    fun clearError() {
        _state.update { current ->
            current.copy(error = null)
        }
    }

    fun reset() {
        // Raising the generation makes any load still running discard its result after the state
        // is cleared.
        requestGeneration += 1L
        locationsByGame.clear()
        _state.value = GuideUiState()
    }

    private fun load(gameId: String?) {
        requestGeneration += 1L
        val generation = requestGeneration
        _state.update { current ->
            current.copy(loading = true, error = null)
        }
        scope.launch {
            runCatching {
                repository.loadGuide(gameId)
            }.onSuccess { loaded ->
                // A newer load or reset supersedes this result.
                if (generation != requestGeneration) {
                    return@onSuccess
                }
                // Example: a remembered "b" for game g is kept only if g still lists "b";
                // otherwise the first location is used, or null if there are none.
                val rememberedLocation = locationsByGame[loaded.game.id]
                    ?.takeIf { rememberedId -> loaded.game.locations.any { location -> location.id == rememberedId } }
                val selectedLocationId = rememberedLocation ?: loaded.game.locations.firstOrNull()?.id
                selectedLocationId?.let { locationId ->
                    locationsByGame[loaded.game.id] = locationId
                }
                _state.update { current ->
                    current.copy(
                        response = loaded,
                        loading = false,
                        error = null,
                        selectedLocationId = selectedLocationId
                    )
                }
            }.onFailure { error ->
                if (generation != requestGeneration) {
                    return@onFailure
                }
                _state.update { current ->
                    current.copy(
                        loading = false,
                        error = error.message ?: "Guides could not be loaded."
                    )
                }
            }
        }
    }
}
