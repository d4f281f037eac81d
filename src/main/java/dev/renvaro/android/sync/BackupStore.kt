/*
 * Suspending contract for backup storage: a space check, create from a prepared source, restore to
 * a registered save, and retention by save id.
 */
package dev.renvaro.android.sync

interface BackupStore {
    suspend fun hasSpace(requiredBytes: Long): Boolean
    suspend fun create(syncRunId: String, source: PreparedSource): BackupHandle
    suspend fun restore(handle: BackupHandle, document: RegisteredSave)
    suspend fun retainLatest(gameSaveId: String, count: Int)
}
