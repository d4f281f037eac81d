package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Bound reference to GameSavesUiStore.requestRelink: asks the upper screen to pick a new document.
 */
internal fun relinkReference(store: GameSavesUiStore) = store::requestRelink
