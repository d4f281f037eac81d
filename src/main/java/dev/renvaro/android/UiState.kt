/*
 * Holds a screen's busy flag, an optional message and the latest sync outcome.
 */
package dev.renvaro.android

import dev.renvaro.android.sync.SyncOutcome

data class UiState(
    val busy: Boolean = false,
    val message: String? = null,
    val syncResult: SyncOutcome? = null
)
