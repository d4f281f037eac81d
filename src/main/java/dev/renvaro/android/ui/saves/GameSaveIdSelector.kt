/*
 * A shared function reference that maps each registration to its gameSaveId string.
 */
package dev.renvaro.android.ui.saves

import dev.renvaro.android.data.GameRegistration

internal val GameSaveIdSelector: (GameRegistration) -> String = GameRegistration::gameSaveId
