/*
 * Snapshot of the saves screen: the games list plus ids, indices and requests that refer to it.
 * Ids are resolved against games on every read, so an id with no matching game reads as null.
 */
package dev.renvaro.android.saves

import dev.renvaro.android.data.GameRegistration

data class GameSavesUiState(
    val games: List<GameRegistration> = emptyList(),
    val selectedGameId: String? = null,
    val actionMenuGameId: String? = null,
    val selectedActionIndex: Int = 0,
    val confirmation: GameSaveConfirmation? = null,
    val relinkRequestGameId: String? = null,
    val controllerZone: GameSavesControllerZone = GameSavesControllerZone.SAVE_LIST,
    val selectedQuickActionIndex: Int = 0,
    val quickActionRequest: GameSaveQuickAction? = null,
    val detailScrollRequest: GameSaveDetailScrollRequest? = null,
) {
    /**
     * Null when selectedGameId is null or matches no game; with duplicate ids the first entry
     * wins.
     */
    val selectedGame: GameRegistration?
        get() = games.firstOrNull { it.gameSaveId == selectedGameId }

    val actionMenuGame: GameRegistration?
        get() = games.firstOrNull { it.gameSaveId == actionMenuGameId }

    val actionMenuOpen: Boolean get() = actionMenuGame != null
    /**
     * Out-of-range indices are clamped rather than thrown, so -1 reads TOGGLE_SYNC and 7 reads
     * CLOSE.
     */
    val selectedAction: GameSaveAction get() = GameSaveAction.entries[selectedActionIndex.coerceIn(GameSaveAction.entries.indices)]
    val selectedQuickAction: GameSaveQuickAction get() = GameSaveQuickAction.entries[selectedQuickActionIndex.coerceIn(GameSaveQuickAction.entries.indices)]
}
