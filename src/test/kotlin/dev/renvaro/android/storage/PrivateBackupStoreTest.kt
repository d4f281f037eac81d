/*
 * Exercises PrivateBackupStore against an in-memory Room database and documents served by
 * ContentDocuments. It covers creating a backup from a PreparedSource, restoring it over the
 * document, refusing a backup whose bytes changed, and trimming a game's backups to the newest
 * ones. Before each test, start installs the provider, builds a fresh database and store, and
 * saves registration g1. Backups are recorded against that registration and take its accountId.
 * source builds the PreparedSource the store expects, with hashes of both the physical bytes and
 * the envelope's logical bytes.
 */
package dev.renvaro.android.storage

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import dev.renvaro.android.data.AppDatabase
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.sync.Gen123RtcFooterEnvelope
import dev.renvaro.android.sync.PreparedSource
import dev.renvaro.android.sync.RegisteredSave
import dev.renvaro.android.sync.SyncCoordinator
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrivateBackupStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var database: AppDatabase
    private lateinit var store: PrivateBackupStore
    /**
     * documentUri names emerald.sav under AUTHORITY, the same file that document points to. So
     * bytes written through document are what the store backs up and restores into.
     */
    private val game = GameRegistration("g1", "EMERALD", "Emerald", "content://${ContentDocuments.AUTHORITY}/emerald.sav", accountId = "acct")
    /**
     * Built from the game's own fields, so save and game describe the same document.
     */
    private val save = RegisteredSave(game.gameSaveId, game.expectedGameCode, game.displayName, game.documentUri)
    private val document get() = File(ContentDocuments.directory, "emerald.sav")

    @Before
    fun start() {
        ContentDocuments.install()
        // A fresh in-memory database per test, closed in close, so no rows carry over between
        // tests.
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        store = PrivateBackupStore(context, database.dao(), SafDocumentAccess(context.contentResolver))
        runBlocking { database.dao().save(game) }
    }

    @After
    fun close() {
        database.close()
    }

    private fun source(bytes: ByteArray): PreparedSource {
        val envelope = Gen123RtcFooterEnvelope.capture(save.gameCode, bytes)
        // The arguments are the physical bytes and their hash, the envelope's logical bytes and
        // their hash, and the envelope itself.
        return PreparedSource(save, bytes, SyncCoordinator.sha256(bytes), envelope.logicalBytes, SyncCoordinator.sha256(envelope.logicalBytes), envelope)
    }

    @Test
    fun aBackupIsRecordedForTheGamesAccountAndRestoresTheDocument() = runBlocking {
        // Values cycle through 0..96, so a restore can't match by accident the way a constant fill
        // could.
        val original = ByteArray(0x20000 + 16) { (it % 97).toByte() }
        document.writeBytes(original)
        assertTrue(store.hasSpace(original.size.toLong()))

        val handle = store.create("run-1", source(original))

        val record = database.dao().backups("g1").single()
        assertEquals("acct", record.accountId)
        assertEquals("run-1", record.syncRunId)
        assertEquals(SyncCoordinator.sha256(original), record.sha256)
        assertEquals(handle.path, record.path)
        // The backup file holds the whole physical document, trailing bytes included, not just the
        // logical part.
        assertArrayEquals(original, File(handle.path).readBytes())

        // The document is overwritten with all-1 bytes, so only a real restore can bring the
        // original back.
        document.writeBytes(ByteArray(0x20000 + 16) { 1 })
        store.restore(handle, save)
        assertArrayEquals(original, document.readBytes())
    }

    @Test
    fun aDamagedBackupIsNeverWrittenOverTheSave() = runBlocking {
        val handle = store.create("run-1", source(ByteArray(0x8000) { 3 }))
        // Rewriting the backup after create leaves the recorded sha256 stale. The test expects
        // restore to reject this with IllegalArgumentException.
        File(handle.path).writeBytes(ByteArray(0x8000) { 4 })
        val current = ByteArray(0x8000) { 5 }
        document.writeBytes(current)
        try {
            store.restore(handle, save)
            fail("a damaged backup must not be restored")
        } catch (expected: IllegalArgumentException) {
        }
        // The document must still hold current, so the refused restore wrote nothing to it.
        assertArrayEquals(current, document.readBytes())
    }

    @Test
    fun retentionKeepsTheNewestAndRestoreLatestUsesTheNewest() = runBlocking {
        val handles = (1..4).map { run ->
            store.create("run-$run", source(ByteArray(0x8000) { run.toByte() })).also { Thread.sleep(5) }
        }

        // Keeping 2 of run-1..run-4 leaves run-4 and run-3, listed newest first.
        store.retainLatest("g1", 2)

        assertEquals(listOf("run-4", "run-3"), database.dao().backups("g1").map { it.syncRunId })
        // Trimming removes the backup files as well as the rows.
        assertFalse(File(handles[0].path).exists())
        assertFalse(File(handles[1].path).exists())
        assertTrue(File(handles[3].path).exists())

        document.writeBytes(ByteArray(0x8000))
        store.restoreLatest(game)
        // restoreLatest picks run-4, whose bytes are all 4, over the zero-filled document.
        assertArrayEquals(ByteArray(0x8000) { 4 }, document.readBytes())
    }
}
