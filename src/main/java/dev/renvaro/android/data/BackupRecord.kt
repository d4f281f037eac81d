/*
 * Room entity for one backup row, indexed by game save and by sync run; an id of 0 lets Room
 * assign the next id on insert.
 */
package dev.renvaro.android.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "backups",
    indices = [
        Index("gameSaveId"),
        Index("syncRunId"),
    ],
)
data class BackupRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val gameSaveId: String,
    val syncRunId: String,
    val path: String,
    val sha256: String,
    val createdAtEpochMs: Long,
    val accountId: String = LEGACY_ACCOUNT_ID,
)
