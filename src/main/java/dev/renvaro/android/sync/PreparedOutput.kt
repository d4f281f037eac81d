/*
 * Serializable record of one prepared save result: hashes before and after, the updated save as
 * Base64 text, added and removed species IDs, warnings and head expectations.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

/**
 * An omitted resultingHeadHash takes the value of outputHash; action defaults to UNCHANGED and
 * both head versions to 0.
 */
@Serializable
data class PreparedOutput(
    val gameSaveId: String,
    val originalHash: String,
    val outputHash: String,
    val updatedSaveBase64: String,
    val addedSpecies: List<Int>,
    val removedSpecies: List<Int>,
    val warnings: List<String>,
    val action: String = "UNCHANGED",
    val expectedHeadHash: String? = null,
    val expectedHeadVersion: Long = 0,
    val resultingHeadHash: String = outputHash,
    val resultingHeadVersion: Long = 0
)
