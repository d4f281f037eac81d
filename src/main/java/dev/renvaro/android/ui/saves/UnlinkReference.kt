package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Bound reference to GameSavesUiStore.requestUnlink: asks to confirm unlinking from this device.
 */
internal fun unlinkReference(store: GameSavesUiStore) = store::requestUnlink
