/*
 * Serializable result of a prepared sync run; when decoded input omits protocolVersion, it
 * defaults to 1.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class PreparedRun(
    val syncRunId: String,
    val status: String,
    val addedSpecies: List<Int>,
    val removedSpecies: List<Int>,
    val outputs: List<PreparedOutput>,
    val protocolVersion: Int = 1,
)
