/*
 * Drives AppViewModel's sign-out, API-environment switch, account deletion, backup retention and
 * start-up repair under Robolectric, against the server run by StandInRule. Each test starts a
 * model through ModelRun, usually signs in, calls one model method, then waits for a callback or
 * for busy to clear. It then checks both the model and what was stored in app.tokenVault,
 * app.settings or the database. A second run.start() builds a fresh model over the same
 * application, so its state shows what a new start reads back from storage.
 */
package dev.renvaro.android

import dev.renvaro.android.data.BackupRecord
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account jobs through AppViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val standIn = StandInRule()
    private val run = ModelRun()
    private val app = run.app

    /**
     * Clears every ViewModelStore the test created, cancelling the models' coroutines so they
     * cannot outlive the test.
     */
    @After fun close() = run.close()

    @Test
    fun logOutClearsTheSessionAndTheNextStartIsSignedOut() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)
        assertTrue(model.signedIn)

        var done = false
        // There is no run.until before the check: done is asserted straight after the call, so the
        // test requires logout to call back before it returns.
        model.logout { done = true }

        assertTrue(done)
        assertNull(app.tokenVault.get())
        assertNull(app.tokenVault.accountId())
        // A fresh model reads from storage, so this shows the cleared session was persisted and
        // not just dropped from memory.
        assertFalse(run.start().signedIn)
    }

    @Test
    fun switchingTheApiSignsOutAndTheOtherHostHasItsOwnAccounts() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)

        model.setApiEnvironment(ApiEnvironment.DEVELOPMENT)

        assertEquals(ApiEnvironment.DEVELOPMENT, model.apiEnvironment.value)
        assertEquals(ApiEnvironment.DEVELOPMENT, app.apiEnvironment())
        assertFalse(model.signedIn)
        // The message starts with the development base URL, so the user is told which host is now
        // in use.
        assertTrue(model.ui.value.message!!.startsWith("API switched to https://app-dev.example/"))
        // The production account does not exist on the development host; its own account does.
        model.login(StandInServer.EMAIL, StandInServer.PASSWORD) {}
        // A failed login leaves busy false and sets a message, and that pair is the signal to stop
        // waiting.
        run.until { !model.ui.value.busy && model.ui.value.message != null }
        assertFalse(model.signedIn)
        run.signIn(model, StandInServer.DEV_EMAIL, StandInServer.DEV_PASSWORD)
        assertTrue(model.signedIn)
    }

    @Test
    fun theSwitchIsRefusedWhileBusy() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)
        // Forces the busy flag straight onto the UI state, so the model sees an operation in
        // progress without any real work running.
        model.ui.value = UiState(busy = true)

        model.setApiEnvironment(ApiEnvironment.DEVELOPMENT)

        assertEquals("Finish the current operation before switching API environments.", model.ui.value.message)
        assertEquals(ApiEnvironment.PRODUCTION, app.apiEnvironment())
        assertTrue(model.signedIn)
    }

    @Test
    fun deletingTheAccountRemovesItOnTheServerThenTheSession() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)
        var done = false

        model.deleteAccount { done = true }
        // Stops on either the callback or a failure message. The message is also the assertion
        // text below, so a failure shows why the deletion did not finish.
        run.until { done || !model.ui.value.busy && model.ui.value.message != null }

        assertTrue(model.ui.value.message, done)
        assertNull(app.tokenVault.get())
        // Logging in again with the deleted credentials must fail, which proves the account is
        // gone on the server and not only locally.
        model.login(StandInServer.EMAIL, StandInServer.PASSWORD) {}
        run.until { !model.ui.value.busy && model.ui.value.message != null }
        assertFalse(model.signedIn)
    }

    @Test
    fun aRefusedDeletionKeepsTheSessionAndTheBackups() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)
        val accountId = app.tokenVault.accountId()!!
        runBlocking {
            // A backup row owned by the signed-in account, kept so the test can check that a
            // refused deletion leaves local backups alone.
            app.database.dao().addBackup(BackupRecord(gameSaveId = StandInServer.FIRERED_ID, syncRunId = "run-1", path = "backup.sav", sha256 = "0".repeat(64), createdAtEpochMs = 1L, accountId = accountId))
        }
        // A token the server no longer accepts: it refuses the deletion.
        app.tokenVault.set("revoked-token")
        var done = false

        model.deleteAccount { done = true }
        run.until { !model.ui.value.busy && model.ui.value.message != null }

        assertFalse(done)
        assertEquals("revoked-token", app.tokenVault.get())
        assertEquals(accountId, app.tokenVault.accountId())
        assertEquals(1, runBlocking { app.database.dao().backups(StandInServer.FIRERED_ID) }.size)
    }

    @Test
    fun retentionClampsAt5And20AndIsKeptForTheNextStart() {
        val model = run.start()

        // Out-of-range values are clamped, not rejected: 4 becomes 5 and 21 becomes 20.
        model.setBackupRetention(4)
        assertEquals(5, model.backupRetention.value)
        model.setBackupRetention(21)
        assertEquals(20, model.backupRetention.value)

        // The clamped value is what gets stored under "backup-retention". The default of 0 would
        // show if nothing had been written.
        assertEquals(20, app.settings.getInt("backup-retention", 0))
        assertEquals(20, run.start().backupRetention.value)
    }

    @Test
    fun aStoredTokenWithoutAccountIdIsRepairedAtStart() {
        // The token comes straight from the API and is stored without an account id, which is the
        // state the start-up repair must handle.
        val token = runBlocking { app.api.login(StandInServer.EMAIL, StandInServer.PASSWORD) }.token
        app.tokenVault.set(token)
        runBlocking { app.database.dao().save(legacyFireRed()) }

        val model = run.start()
        // The repair runs in the background, so the test waits until the account id appears in the
        // vault.
        run.until { app.tokenVault.accountId() != null }

        val accountId = app.tokenVault.accountId()
        // The registration was saved without an account id and now carries the repaired one.
        assertEquals(accountId, runBlocking { app.database.dao().game(StandInServer.FIRERED_ID) }!!.accountId)
        assertTrue(model.signedIn)
    }

    @Test
    fun aPendingClaimIsRetriedAtStart() {
        val login = runBlocking { app.api.login(StandInServer.EMAIL, StandInServer.PASSWORD) }
        app.tokenVault.set(login.token)
        app.tokenVault.setAccountId(login.user.id)
        // With the pending-claim flag set, the next start must retry the claim and then clear the
        // flag, which the wait below watches for.
        app.tokenVault.setLegacyClaimPending(true)
        runBlocking { app.database.dao().save(legacyFireRed()) }

        run.start()
        run.until { !app.tokenVault.isLegacyClaimPending() }

        assertEquals(login.user.id, runBlocking { app.database.dao().game(StandInServer.FIRERED_ID) }!!.accountId)
    }

    /**
     * No accountId is passed, so the registration takes GameRegistration's default owner, which
     * the claim and repair paths then replace.
     */
    private fun legacyFireRed() = GameRegistration(
        gameSaveId = StandInServer.FIRERED_ID,
        expectedGameCode = "FIRERED",
        displayName = "FireRed",
        documentUri = "content://saves/firered.sav",
    )
}
