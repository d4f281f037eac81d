/*
 * Tests the app update flow through AppViewModel using ModelRun. Most tests publish a release on
 * StandInServer before run.start() creates the model, so the start's automatic check sees it; they
 * then poll appUpdate with run.until. They cover the offer for a higher version code, a manual
 * up-to-date check, Later hiding a version from automatic checks only, a verified download, and
 * cleanup after a hash mismatch. The last test drives AppUpdateCheckCoordinator directly, with a
 * fake fetch and clock, to pin down its retry and cache timings. run.close() ends each test's run.
 */
package dev.renvaro.android.update

import dev.renvaro.android.ModelRun
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import java.io.File
import java.io.IOException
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

/** App updates through AppViewModel against the stand-in update host (this build is versionCode 40). */
@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    @get:Rule val standIn = StandInRule()
    private val run = ModelRun()
    /**
     * A getter on the run's cache directory; downloads are expected to land here.
     */
    private val updates get() = File(run.app.cacheDir, "updates")

    @After fun close() = run.close()

    @Test
    fun theStartCheckOffersAHigherVersionCode() {
        StandInServer.release(versionCode = 41)

        val model = run.start()
        run.until { model.appUpdate.value.available != null }

        assertEquals(41, model.appUpdate.value.available!!.versionCode)
        assertTrue(model.appUpdate.value.promptVisible)
    }

    @Test
    fun aManualCheckOfTheSameVersionCodeSaysUpToDateWithoutAnOffer() {
        StandInServer.release(versionCode = 40)
        val model = run.start()
        // The start's own automatic check finishes first, as it does long before a user taps the button.
        run.until { !model.appUpdate.value.checking }

        // true makes this a manual check; the automatic checks below pass false.
        model.checkForUpdates(true)
        run.until { !model.appUpdate.value.checking && model.appUpdate.value.status != null }

        // Same versionCode as this build, 40, so a manual check reports up to date and makes no
        // offer.
        assertEquals("RenvaRo is up to date.", model.appUpdate.value.status)
        assertNull(model.appUpdate.value.available)
        assertFalse(model.appUpdate.value.promptVisible)
    }

    @Test
    fun laterHidesThatVersionFromAutomaticChecksButNotFromAManualOne() {
        StandInServer.release(versionCode = 41)
        val model = run.start()
        run.until { model.appUpdate.value.promptVisible }

        model.dismissUpdatePrompt()
        // After Later, an automatic check of that same version 41 completes without showing the
        // prompt.
        model.checkForUpdates(false)
        run.until { !model.appUpdate.value.checking }
        assertFalse(model.appUpdate.value.promptVisible)

        // A manual check shows the dismissed version again.
        model.checkForUpdates(true)
        run.until { model.appUpdate.value.promptVisible }
    }

    @Test
    fun theDownloadIsVerifiedAndHandedToTheInstaller() {
        StandInServer.release(versionCode = 41)
        val model = run.start()
        run.until { model.appUpdate.value.available != null }

        model.downloadUpdate()
        run.until(120_000) { !model.appUpdate.value.downloading }

        assertNull(model.appUpdate.value.error)
        val apk = File(model.appUpdate.value.pendingInstallerApk!!)
        // The file is named from the release's versionCode, 41, inside the updates directory.
        assertEquals(File(updates, "renvaro-41.apk"), apk)
        assertTrue(apk.isFile)
        assertEquals(100, model.appUpdate.value.downloadProgress)
    }

    @Test
    fun aHashMismatchDeletesTheFileAndShowsTheError() {
        // A 64-character hex digest that the served APK is not expected to match.
        StandInServer.release(versionCode = 41, sha256 = "ab".repeat(32))
        val model = run.start()
        run.until { model.appUpdate.value.available != null }

        model.downloadUpdate()
        run.until(120_000) { !model.appUpdate.value.downloading }

        assertEquals(
            "Could not prepare the update. The downloaded APK failed SHA-256 verification.",
            model.appUpdate.value.error,
        )
        assertNull(model.appUpdate.value.pendingInstallerApk)
        // orEmpty treats a missing directory, where listFiles returns null, as empty.
        assertTrue(updates.listFiles().orEmpty().isEmpty())
    }

    @Test
    fun aFailedCheckIsRetriedAfterAMinuteWhileASuccessIsCached() {
        var now = 0L
        var calls = 0
        var fail = true
        // Current versionCode 40, a fetch that counts calls and throws while fail is set, and a
        // clock read from now. The trace goes like this. At 0 the fetch fails (call 1). At 59_999
        // it is under a minute since the failure, so there is no fetch. At 60_000 the retry
        // succeeds with 41 (call 2). At 3_600_000, only 3_540_000 ms have passed since that
        // success, under maxAgeMs, so the cache answers. force fetches anyway (call 3).
        val coordinator = AppUpdateCheckCoordinator(40, {
            calls += 1
            if (fail) throw IOException("offline")
            release(41)
        }, { now })

        runBlocking {
            assertTrue(coordinator.check(maxAgeMs = 3_600_000L).outcome is AppUpdateCheckOutcome.Unavailable)
            now = 59_999L
            assertFalse(coordinator.check(maxAgeMs = 3_600_000L).checkedNow)
            fail = false
            now = 60_000L
            assertEquals(41, coordinator.check(maxAgeMs = 3_600_000L).availableRelease?.versionCode)
            now = 3_600_000L
            assertFalse(coordinator.check(maxAgeMs = 3_600_000L).checkedNow)
            assertTrue(coordinator.check(maxAgeMs = 3_600_000L, force = true).checkedNow)
        }
        assertEquals(3, calls)
    }

    /**
     * Builds a release whose only varying field is versionCode; the sha256 here is never checked,
     * since the coordinator test does not download.
     */
    private fun release(versionCode: Int) = AndroidRelease(
        platform = "android", version = "1.2.38", versionCode = versionCode,
        publishedAt = "2026-01-01T00:00:00Z", releaseNotes = "", sha256 = "0".repeat(64),
        downloadUrl = "https://updates.example/downloads/renvaro-$versionCode.apk",
    )
}
