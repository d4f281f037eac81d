package dev.renvaro.android.sync

import androidx.test.core.app.ApplicationProvider
import dev.renvaro.android.RenvaRoApplication
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.storage.ContentDocuments
import dev.renvaro.android.testing.SaveDocuments
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The application's SyncCoordinator (its Room registrations, private backups and API client) against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncCoordinatorTest {
    /**
     * The rule starts the server once and resets its state before each test.
     */
    @get:Rule val standIn = StandInRule()
    private val app: RenvaRoApplication = ApplicationProvider.getApplicationContext()
    /**
     * 16 distinct bytes, 0x40 to 0x4F, appended to the seed saves. The tests check that they come
     * through the sync unchanged.
     */
    private val footer = ByteArray(16) { (0x40 + it).toByte() }

    @Before
    fun signIn() = runBlocking {
        // This also clears a failNextWrite left over from an earlier test.
        ContentDocuments.install()
        app.tokenVault.set(StandInServer.token())
        // The account id comes from the server's current user, so the registrations link to the
        // signed-in account.
        app.tokenVault.setAccountId(app.api.currentUser().id)
    }

    private fun link(bytes: ByteArray): GameRegistration = runBlocking {
        val uri = ContentDocuments.write("firered.sav", bytes)
        // The gameSaveId is FIRERED_ID, so the local registration matches the account's cloud
        // game.
        GameRegistration(StandInServer.FIRERED_ID, "FIRERED", "FireRed", uri.toString(), accountId = app.tokenVault.accountId()!!)
            .also { app.database.dao().save(it) }
    }

    @Test
    fun aWriteThatFailsAfterPrepareRestoresTheBackupAndFailsTheRun() = runBlocking {
        val original = SaveDocuments.seedBytes("FIRERED") + footer
        val game = link(original)
        // The next truncating open of the document empties it and throws, which forces the
        // coordinator to roll back from its backup.
        ContentDocuments.failNextWrite = true

        val outcome = app.coordinator.syncAll() as SyncOutcome.Failed

        assertEquals(SyncOutcome.FileDisposition.ROLLED_BACK, outcome.disposition)
        assertEquals("WRITE_LOCAL_SAVE", outcome.stage)
        assertEquals("FireRed", outcome.affectedGame)
        // The provider emptied the document, so matching original here means the backup was
        // written back.
        assertArrayEquals(original, ContentDocuments.read(android.net.Uri.parse(game.documentUri)))
        val run = app.api.state(outcome.supportReference!!)
        assertEquals("FAILED", run.status)
        // The server's error message names the failed stage after a slash.
        assertTrue(run.errorMessage!!.contains("/WRITE_LOCAL_SAVE: "))
        // A failed run must not move the ledger.
        assertEquals(null, app.database.dao().game(game.gameSaveId)!!.lastAppliedHash)
    }

    @Test
    fun usingTheCloudCopyKeepsTheClockFooterBacksUpTheLocalSaveAndAdvancesTheLedger() = runBlocking {
        // Variant 1 differs from the cloud's variant 0, so the two copies disagree, and USE_CLOUD
        // decides in favour of the cloud.
        val local = SaveDocuments.seedBytes("FIRERED", variant = 1) + footer
        val game = link(local)

        val applied = app.coordinator.syncAll(ConflictResolution.USE_CLOUD) as SyncOutcome.Applied

        val cloud = SaveDocuments.seedBytes("FIRERED")
        assertEquals("PULL", applied.run.outputs.single().action)
        // The cloud bytes are written with the local 16-byte footer put back after them.
        assertArrayEquals(cloud + footer, ContentDocuments.read(android.net.Uri.parse(game.documentUri)))
        val stored = app.database.dao().game(game.gameSaveId)!!
        // The ledger records the hash of the cloud bytes without the footer.
        assertEquals(SyncCoordinator.sha256(cloud), stored.lastAppliedHash)
        // The local save that was replaced is kept as the game's backup.
        val backup = app.database.dao().backups(game.gameSaveId).single()
        assertEquals(backup.path, stored.lastBackupPath)
        assertEquals(SyncCoordinator.sha256(local), backup.sha256)
        assertEquals("APPLIED", app.api.state(applied.run.syncRunId).status)
    }
}
