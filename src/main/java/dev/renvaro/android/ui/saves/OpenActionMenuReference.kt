package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Bound reference to GameSavesUiStore.openSelectedActionMenu, which opens the selected save's menu.
 */
internal fun openActionMenuReference(store: GameSavesUiStore) = store::openSelectedActionMenu
