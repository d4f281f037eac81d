package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Bound reference to GameSavesUiStore.requestDelete: asks to confirm removing the registration.
 */
internal fun deleteReference(store: GameSavesUiStore) = store::requestDelete
