/*
 * Error body of a failed sync request for kotlinx.serialization; every field has a default, so
 * keys missing from the payload decode to these values.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncErrorResponse(
    val error: String = "Sync request failed.",
    val code: String? = null,
    val stage: String? = null,
    val gameSaveId: String? = null,
    val gameCode: String? = null,
    val syncRunId: String? = null,
    val supportReference: String? = null,
)
