/*
 * Models a sync conflict reply; only code is required, while error and conflicts fall back to
 * defaults when absent.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncConflictResponse(
    val error: String = "The saves have conflicting changes.",
    val code: String,
    val conflicts: List<SyncConflict> = emptyList(),
)
