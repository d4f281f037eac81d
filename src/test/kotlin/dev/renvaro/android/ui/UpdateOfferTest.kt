/*
 * Checks the update offer that appears at start-up. A rule sitting between StandInRule and the
 * compose rule publishes a release with versionCode 41 before MainActivity launches, so the
 * start's check finds it. The test dismisses the offer with Later, then runs an automatic check
 * and confirms it does not reopen the offer for that version.
 */
package dev.renvaro.android.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.renvaro.android.MainActivity
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The offer dialog RenvaRoAppContent shows for a newer release. */
@RunWith(RobolectricTestRunner::class)
class UpdateOfferTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val newerRelease = object : ExternalResource() {
        // Order 1 runs this after StandInRule's setup and before the compose rule starts the
        // activity, so the release is already published when the first check runs.
        override fun before() = StandInServer.release(versionCode = 41, version = "1.2.38")
    }
    @get:Rule(order = 2) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNewerReleaseOpensTheOfferAndLaterDismissesIt() {
        // fetchSemanticsNodes returns an empty list instead of failing, so the wait can poll until
        // the dialog text appears.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Version 1.2.38 is available").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Download update").assertExists()
        compose.onNodeWithText("Later").performClick()
        compose.waitUntil { !compose.activity.model.appUpdate.value.promptVisible }
        compose.onNodeWithText("Version 1.2.38 is available").assertDoesNotExist()
        // Dismissed for that version: a new automatic check makes no offer.
        compose.runOnUiThread { compose.activity.model.checkForUpdates(false) }
        // Lets the check's work on the UI settle before the prompt flag is read.
        compose.waitForIdle()
        assertFalse(compose.activity.model.appUpdate.value.promptVisible)
    }
}
