/*
 * Drives Sync All through the running MainActivity against StandInServer. Each test signs in and
 * links the seeded FireRed cloud game to a save document it has just written, then opens the
 * preview from the app menu and syncs. After that shared path the tests split. One checks the
 * applied result and the way back to the workspace. One gives the cloud a different head so the
 * result is a conflict, settled by taking the cloud copy. One opens the Backups screen that the
 * sync filled. Rule order 0 puts StandInRule outside the compose rule, so it is set up before the
 * activity launches.
 */
package dev.renvaro.android.ui

import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.renvaro.android.MainActivity
import dev.renvaro.android.sync.SyncOutcome
import dev.renvaro.android.testing.SaveDocuments
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the running app: the Sync All preview, the result with its conflicts, the backups. */
@RunWith(RobolectricTestRunner::class)
class SyncScreensTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, because the activity only exists once the compose rule
     * has launched it; each read goes to the current activity's model.
     */
    private val model get() = compose.activity.model

    /** Signs in and links the seeded FireRed cloud game to a document of [variant]. */
    private fun linkFireRed(variant: Int = 0): Uri {
        compose.signInThroughTheApp()
        // Linking needs the cloud game object, so the list is refreshed first and the wait holds
        // until the seeded FireRed id is in it and the model is no longer busy.
        compose.runOnUiThread { model.refreshCloudGames() }
        compose.waitUntil(30_000) { model.cloudGames.value.any { it.id == StandInServer.FIRERED_ID } && !model.ui.value.busy }
        val uri = SaveDocuments.write("firered.sav", "FIRERED", variant)
        // single throws unless exactly one cloud game has the FireRed id. The trailing lambda is
        // left empty, and the next line waits on model state instead.
        compose.runOnUiThread { model.linkCloudGame(model.cloudGames.value.single { it.id == StandInServer.FIRERED_ID }, uri) {} }
        // The link counts as done once the local games list has an entry and busy has cleared.
        compose.waitUntil(30_000) { model.games.value.isNotEmpty() && !model.ui.value.busy }
        return uri
    }

    private fun previewAndSync() {
        compose.openFromAppMenu("Sync All")
        compose.waitUntil(30_000) { model.displayUi.value.route == "preview" }
        // The stand-in's release is newer than this build, so the preview first offers it.
        compose.onNodeWithText("Continue to Sync All").performClick()
        // Pins the preview to exactly one linked game, the one linked in linkFireRed.
        compose.onNodeWithText("1 Game Saves will be synced.").assertExists()
        compose.onNode(hasText("Sync All") and hasClickAction()).performClick()
        compose.waitUntil(60_000) { model.displayUi.value.route == "result" && !model.ui.value.busy }
    }

    @Test
    fun previewThenSyncShowsTheAppliedResult() {
        linkFireRed()
        previewAndSync()
        assertTrue(model.ui.value.syncResult is SyncOutcome.Applied)
        compose.onNodeWithText("All files verified").assertExists()
        compose.onNodeWithText("Open workspace").performClick()
        compose.waitUntil { model.displayUi.value.route == "workspace" }
    }

    @Test
    fun aConflictShowsOnTheResultAndUseCloudWritesTheCloudCopy() {
        val uri = linkFireRed(variant = 1)
        // The device document was written as variant 1 and the cloud head becomes variant 2. The
        // two sides hold different bytes, which the test expects to surface as a Conflict.
        val cloud = SaveDocuments.seedBytes("FIRERED", variant = 2)
        StandInServer.cloudHead(StandInServer.FIRERED_ID, cloud)
        previewAndSync()
        assertTrue(model.ui.value.syncResult is SyncOutcome.Conflict)
        compose.onNodeWithText("Save conflict").assertExists()
        // Resolving takes two taps: first the backup-then-cloud option, then the Use cloud
        // confirmation.
        compose.onNodeWithText("Back up device, then use cloud").performClick()
        compose.onNodeWithText("Use cloud").performClick()
        compose.waitUntil(60_000) { model.ui.value.syncResult is SyncOutcome.Applied && !model.ui.value.busy }
        // After the resolution, the device document holds exactly the bytes that were set as the
        // cloud head.
        assertArrayEquals(cloud, SaveDocuments.read(uri))
    }

    @Test
    fun theBackupsScreenListsTheSyncsBackupWithItsGame() {
        linkFireRed()
        previewAndSync()
        compose.openFromAppMenu("Backups")
        compose.waitUntil { model.displayUi.value.route == "backups" }
        // The route switches before the backup list has loaded, so a second wait holds until at
        // least one backup is present.
        compose.waitUntil { model.backups.value.isNotEmpty() }
        compose.onNodeWithText("FireRed", substring = true).assertExists()
        compose.onNodeWithText("Restore").assertExists()
    }
}
