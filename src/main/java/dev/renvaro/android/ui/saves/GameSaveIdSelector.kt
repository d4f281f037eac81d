package dev.renvaro.android.ui.saves

import dev.renvaro.android.data.GameRegistration

/**
 * Maps a registration to its gameSaveId, the id the store actions take.
 */
private val GameSaveIdSelector: (GameRegistration) -> String = GameRegistration::gameSaveId
