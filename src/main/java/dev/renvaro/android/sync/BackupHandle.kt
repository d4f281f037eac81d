/*
 * Identifies one stored backup of a save, with its path and SHA-256 hash.
 */
package dev.renvaro.android.sync

data class BackupHandle(
    val gameSaveId: String,
    val path: String,
    val sha256: String,
)
