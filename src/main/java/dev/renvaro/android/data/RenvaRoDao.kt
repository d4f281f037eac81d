/*
 * Room queries for game registrations and their backups, mostly filtered by accountId. The Flow
 * queries re-emit when their table changes, while suspend calls return once. Rows created under
 * LEGACY_ACCOUNT_ID move to a real account only through the two claim updates, and only for the
 * listed game ids.
 */
package dev.renvaro.android.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RenvaRoDao {
    @Query("SELECT * FROM game_registrations WHERE accountId = :accountId ORDER BY displayName")
    fun observeGames(accountId: String): Flow<List<GameRegistration>>

    @Query("SELECT * FROM game_registrations WHERE gameSaveId = :id")
    suspend fun game(id: String): GameRegistration?

    @Query("SELECT * FROM game_registrations WHERE accountId = :accountId AND enabled")
    suspend fun enabledLinkedGames(accountId: String): List<GameRegistration>

    /**
     * REPLACE means saving an existing gameSaveId overwrites the whole row, including hashes,
     * enabled and accountId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(game: GameRegistration)

    @Insert
    suspend fun addBackup(record: BackupRecord): Long

    @Query("SELECT * FROM backups WHERE gameSaveId = :gameId ORDER BY createdAtEpochMs DESC")
    suspend fun backups(gameId: String): List<BackupRecord>

    @Query("SELECT * FROM backups WHERE accountId = :accountId ORDER BY createdAtEpochMs DESC")
    fun observeBackups(accountId: String): Flow<List<BackupRecord>>

    @Delete
    suspend fun deleteBackup(record: BackupRecord)

    @Delete
    suspend fun delete(game: GameRegistration)

    /**
     * Sets all three tracking columns at once; an unknown id updates no row and raises no error.
     */
    @Query("UPDATE game_registrations SET lastUploadedHash = :source, lastAppliedHash = :applied, lastBackupPath = :backup WHERE gameSaveId = :id")
    suspend fun markApplied(id: String, source: String, applied: String, backup: String)

    /**
     * The != check leaves rows already on this account untouched, so repeating a claim changes
     * nothing.
     */
    @Query("UPDATE game_registrations SET accountId = :accountId WHERE accountId = :legacyId AND accountId != :accountId AND gameSaveId IN (:gameIds)")
    suspend fun claimLegacyGames(accountId: String, gameIds: Set<String>, legacyId: String = LEGACY_ACCOUNT_ID)

    @Query("UPDATE backups SET accountId = :accountId WHERE accountId = :legacyId AND accountId != :accountId AND gameSaveId IN (:gameIds)")
    suspend fun claimLegacyBackups(accountId: String, gameIds: Set<String>, legacyId: String = LEGACY_ACCOUNT_ID)
}
