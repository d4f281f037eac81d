/*
 * Opens the Room database through AppDatabase.create under its real file name, then exercises the
 * DAO queries and the migration from version 1 to version 2. Before each test the file is deleted,
 * so create either builds a fresh version-2 database or meets a version-1 file built by hand with
 * raw SQL. The migration test checks that existing rows pass to LEGACY_ACCOUNT_ID. It also checks
 * that claimLegacyGames and claimLegacyBackups move only the named rows still owned by that
 * account.
 */
package dev.renvaro.android.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's database as AppDatabase.create opens it: the file "renvaro.db" at version 2. */
@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Nullable, because a test can fail before open runs, and close must then do nothing.
     */
    private var database: AppDatabase? = null

    @Before
    fun start() {
        // Deleting by name removes any file left by an earlier test, so create starts from nothing
        // or from the hand-built version-1 file.
        context.deleteDatabase("renvaro.db")
    }

    @After
    fun close() {
        database?.close()
    }

    /**
     * Records the database so close can shut it after the test.
     */
    private fun open(): RenvaRoDao = AppDatabase.create(context).also { database = it }.dao()

    /**
     * The arguments are positional: id, a fixed game code, display name and a URI built from the
     * id.
     */
    private fun game(id: String, name: String, account: String, enabled: Boolean = true) =
        GameRegistration(id, "EMERALD", name, "content://saves/$id", enabled = enabled, accountId = account)

    @Test
    fun aNewDatabaseOpensAtVersionTwoAndTheQueriesRun() = runBlocking {
        val dao = open()
        dao.save(game("g2", "Zeta", "acct"))
        dao.save(game("g1", "Alpha", "acct"))
        dao.save(game("g3", "Off", "acct", enabled = false))
        dao.save(game("other", "Other", "someone-else"))

        // The result is ordered by display name (Alpha, Off, Zeta). It includes the disabled game
        // and leaves out the other account's row.
        assertEquals(listOf("g1", "g3", "g2"), dao.observeGames("acct").first().map { it.gameSaveId })
        // Drops the disabled g3 and the other account's row. It is compared as a set, so no order
        // is asserted.
        assertEquals(setOf("g1", "g2"), dao.enabledLinkedGames("acct").map { it.gameSaveId }.toSet())

        dao.markApplied("g1", "source-hash", "applied-hash", "/backups/g1")
        val applied = dao.game("g1")!!
        assertEquals("source-hash", applied.lastUploadedHash)
        assertEquals("applied-hash", applied.lastAppliedHash)
        assertEquals("/backups/g1", applied.lastBackupPath)

        val older = BackupRecord(gameSaveId = "g1", syncRunId = "r1", path = "/b/1", sha256 = "a", createdAtEpochMs = 1_000, accountId = "acct")
        val newer = older.copy(syncRunId = "r2", path = "/b/2", createdAtEpochMs = 2_000)
        // addBackup returns the generated row id, which the delete below needs.
        val olderId = dao.addBackup(older)
        dao.addBackup(newer)
        // Newest first: createdAtEpochMs 2,000 comes before 1,000, both per game and per account.
        assertEquals(listOf("r2", "r1"), dao.backups("g1").map { it.syncRunId })
        assertEquals(listOf("r2", "r1"), dao.observeBackups("acct").first().map { it.syncRunId })

        // The copy carries the generated id, so the delete targets the stored row.
        dao.deleteBackup(older.copy(id = olderId))
        assertEquals(listOf("r2"), dao.backups("g1").map { it.syncRunId })
        // A newly built object with the same id and fields removes the saved g3.
        dao.delete(game("g3", "Off", "acct"))
        assertNull(dao.game("g3"))
        assertEquals(2, database!!.openHelper.readableDatabase.version)
    }

    @Test
    fun aVersionOneDatabaseMigratesAndItsRowsAreClaimedOnlyFromTheLegacyAccount() = runBlocking {
        // The databases directory may not exist after the earlier delete, so it is created first.
        val file = context.getDatabasePath("renvaro.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `game_registrations` (`gameSaveId` TEXT NOT NULL, `expectedGameCode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `documentUri` TEXT NOT NULL, `lastUploadedHash` TEXT, `lastAppliedHash` TEXT, `lastBackupPath` TEXT, `enabled` INTEGER NOT NULL, PRIMARY KEY(`gameSaveId`))")
            v1.execSQL("CREATE TABLE `backups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `gameSaveId` TEXT NOT NULL, `syncRunId` TEXT NOT NULL, `path` TEXT NOT NULL, `sha256` TEXT NOT NULL, `createdAtEpochMs` INTEGER NOT NULL)")
            v1.execSQL("CREATE INDEX `index_backups_gameSaveId` ON `backups` (`gameSaveId`)")
            v1.execSQL("CREATE INDEX `index_backups_syncRunId` ON `backups` (`syncRunId`)")
            v1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            v1.execSQL("INSERT INTO room_master_table (id,identity_hash) VALUES(42, 'version-one')")
            // The sixth column is lastAppliedHash 'h', which is checked after the migration to
            // show that column data survive.
            v1.execSQL("INSERT INTO game_registrations VALUES ('old', 'RED', 'Old Red', 'content://saves/old', NULL, 'h', NULL, 1)")
            v1.execSQL("INSERT INTO game_registrations VALUES ('kept', 'BLUE', 'Not claimed', 'content://saves/kept', NULL, NULL, NULL, 1)")
            v1.execSQL("INSERT INTO backups (gameSaveId, syncRunId, path, sha256, createdAtEpochMs) VALUES ('old', 'run', '/b/old', 'x', 5)")
            // Setting version 1 makes create see an older file and run the migration, not build a
            // new database.
            v1.version = 1
        }

        val dao = open()
        // After the migration, both old rows belong to the legacy account, and so does the old
        // backup.
        assertEquals(setOf("old", "kept"), dao.observeGames(LEGACY_ACCOUNT_ID).first().map { it.gameSaveId }.toSet())
        assertEquals("h", dao.game("old")!!.lastAppliedHash)
        assertEquals(LEGACY_ACCOUNT_ID, dao.backups("old").single().accountId)

        // Only "old" is named, so "kept" stays with the legacy account.
        dao.claimLegacyGames("acct", setOf("old"))
        dao.claimLegacyBackups("acct", setOf("old"))
        assertEquals(listOf("old"), dao.observeGames("acct").first().map { it.gameSaveId })
        assertEquals(listOf("kept"), dao.observeGames(LEGACY_ACCOUNT_ID).first().map { it.gameSaveId })
        assertEquals(listOf("run"), dao.observeBackups("acct").first().map { it.syncRunId })
        // A row already owned by an account is never moved by a later claim.
        dao.claimLegacyGames("intruder", setOf("old"))
        assertEquals("acct", dao.game("old")!!.accountId)
    }
}
