/*
 * Room row for one game save, keyed by gameSaveId, whose accountId stays LEGACY_ACCOUNT_ID until a
 * DAO claim moves it.
 */
package dev.renvaro.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "game_registrations")
data class GameRegistration(
    @PrimaryKey val gameSaveId: String,
    val expectedGameCode: String,
    val displayName: String,
    val documentUri: String,
    val lastUploadedHash: String? = null,
    val lastAppliedHash: String? = null,
    val lastBackupPath: String? = null,
    val enabled: Boolean = true,
    val accountId: String = LEGACY_ACCOUNT_ID,
)
