package dev.renvaro.android.saves

import dev.renvaro.android.data.GameRegistration
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The Game Saves screen's state: the active registrations, the selected save, its action menu and
 * the confirmation or relink request that an action leaves for the screen to finish.
 */
class GameSavesUiStore {
    private val _state = MutableStateFlow(GameSavesUiState())
    val state: StateFlow<GameSavesUiState> = _state.asStateFlow()

    /** Signed out or switched account: nothing of the previous list survives. */
    fun reset() {
        _state.value = GameSavesUiState()
    }

    /**
     * Applies the active registrations. Ids that left the list drop their selection, menu,
     * confirmation and relink request.
     */
    fun reconcile(games: List<GameRegistration>) {
        val ids = games.mapTo(mutableSetOf(), GameRegistration::gameSaveId)
        _state.update { current ->
            current.copy(
                games = games,
                selectedGameId = current.selectedGameId?.takeIf { it in ids },
                actionMenuGameId = current.actionMenuGameId?.takeIf { it in ids },
                confirmation = current.confirmation?.takeIf { it.gameSaveId in ids },
                relinkRequestGameId = current.relinkRequestGameId?.takeIf { it in ids },
            )
        }
    }

    fun selectGame(gameSaveId: String) {
        _state.update { it.copy(selectedGameId = gameSaveId, detailScrollRequest = null) }
    }

    fun selectGameForController(gameSaveId: String) {
        _state.update {
            it.copy(
                selectedGameId = gameSaveId,
                controllerZone = GameSavesControllerZone.SAVE_LIST,
                detailScrollRequest = null,
            )
        }
    }

    fun clearSelection() {
        _state.update { it.copy(selectedGameId = null, detailScrollRequest = null) }
    }

    fun selectQuickAction(index: Int) {
        _state.update {
            it.copy(
                selectedQuickActionIndex = index.coerceIn(GameSaveQuickAction.entries.indices),
                controllerZone = GameSavesControllerZone.QUICK_ACTIONS,
            )
        }
    }

    /** Opens the per-save menu on its first entry; an id that is not listed opens nothing. */
    fun openActionMenu(gameSaveId: String) {
        if (_state.value.games.none { it.gameSaveId == gameSaveId }) return
        _state.update {
            it.copy(selectedGameId = gameSaveId, actionMenuGameId = gameSaveId, selectedActionIndex = 0)
        }
    }

    /** Opens the menu of the selected save; false when none is selected. */
    fun openSelectedActionMenu(): Boolean {
        val game = _state.value.selectedGame ?: return false
        openActionMenu(game.gameSaveId)
        return true
    }

    fun closeActionMenu() {
        _state.update { it.copy(actionMenuGameId = null, selectedActionIndex = 0) }
    }

    /** Moves the menu selection by delta, clamped to the menu's entries. */
    fun moveActionSelection(delta: Int) {
        _state.update {
            it.copy(selectedActionIndex = (it.selectedActionIndex + delta).coerceIn(GameSaveAction.entries.indices))
        }
    }

    fun requestRelink(gameSaveId: String): Boolean {
        if (_state.value.games.none { it.gameSaveId == gameSaveId }) return false
        _state.update { it.copy(actionMenuGameId = null, relinkRequestGameId = gameSaveId) }
        return true
    }

    fun requestUnlink(gameSaveId: String): Boolean =
        requestConfirmation(gameSaveId, GameSaveConfirmationKind.UNLINK_DEVICE)

    fun requestDelete(gameSaveId: String): Boolean =
        requestConfirmation(gameSaveId, GameSaveConfirmationKind.DELETE_REGISTRATION)

    private fun requestConfirmation(gameSaveId: String, kind: GameSaveConfirmationKind): Boolean {
        if (_state.value.games.none { it.gameSaveId == gameSaveId }) return false
        _state.update {
            it.copy(actionMenuGameId = null, confirmation = GameSaveConfirmation(gameSaveId, kind))
        }
        return true
    }

    /** Confirmed or cancelled: the prompt closes either way. */
    fun clearConfirmation() {
        _state.update { it.copy(confirmation = null) }
    }

    /** The picker returned or was cancelled. */
    fun clearRelinkRequest() {
        _state.update { it.copy(relinkRequestGameId = null) }
    }

    /** The controller left the screen: input zones and pending controller requests go back to start. */
    fun endControllerSession() {
        _state.update {
            it.copy(
                controllerZone = GameSavesControllerZone.SAVE_LIST,
                quickActionRequest = null,
                detailScrollRequest = null,
            )
        }
    }
}
