/*
 * Serializable sync-run state where only status is required; other fields default to null.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class RunState(
    val syncRunId: String? = null,
    val id: String? = null,
    val status: String,
    val errorMessage: String? = null,
)
