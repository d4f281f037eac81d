/*
 * Signs in through the app and opens Settings from the app menu. It then checks log out, the
 * switch to the development API with its confirmation, the backup-retention stepper and account
 * deletion. Each result is checked on the activity's model and, where it persists, in the
 * application: the token vault, the settings preferences, or whether the server still accepts the
 * login. Items lower in the screen are reached by scrolling the scrollable node to them first.
 */
package dev.renvaro.android.ui

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import dev.renvaro.android.ApiEnvironment
import dev.renvaro.android.MainActivity
import dev.renvaro.android.RenvaRoApplication
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** From the running app: Settings, log out, the API switch, backup retention and deleting the account. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val model get() = compose.activity.model

    private fun openSettings() {
        compose.signInThroughTheApp()
        compose.openFromAppMenu("Settings")
        compose.waitUntil { model.displayUi.value.route == "settings" }
    }

    @Test
    fun logOutReturnsToSignInWithTheSessionCleared() {
        openSettings()
        compose.onNodeWithText("Log out").performClick()
        compose.waitUntil { model.displayUi.value.route == "signin" }
        // Logging out must clear the stored token, not just change the route.
        assertNull((compose.activity.application as RenvaRoApplication).tokenVault.get())
        assertFalse(model.signedIn)
    }

    @Test
    fun switchingTheApiAsksFirstThenSignsOut() {
        openSettings()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Use development API"))
        compose.onNodeWithText("Use development API").performClick()
        compose.onNodeWithText("Switch to development API?").assertExists()
        compose.onNodeWithText("Switch and sign out").performClick()
        compose.waitUntil { model.displayUi.value.route == "signin" }
        // After confirming, the environment is DEVELOPMENT and the app is back on sign-in with a
        // notice.
        assertEquals(ApiEnvironment.DEVELOPMENT, model.apiEnvironment.value)
        compose.onNodeWithText("API switched to", substring = true).assertExists()
    }

    @Test
    fun cancellingTheSwitchKeepsTheEnvironmentAndTheSession() {
        openSettings()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Use development API"))
        compose.onNodeWithText("Use development API").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Switch to development API?").assertDoesNotExist()
        // Cancelling leaves PRODUCTION in place and stays on settings without signing out.
        assertEquals(ApiEnvironment.PRODUCTION, model.apiEnvironment.value)
        assertEquals("settings", model.displayUi.value.route)
    }

    @Test
    fun retentionStepsAndStopsAtTwenty() {
        openSettings()
        // The stepper starts at 5 sets.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("5 sets per game"))
        // 16 clicks from 5 would reach 21, but the value must stop at 20, so the last click is
        // ignored.
        repeat(16) { compose.onNodeWithText("+").performClick() }
        compose.onNodeWithText("20 sets per game").assertExists()
        assertEquals(20, model.backupRetention.value)
        // The value is also persisted under backup-retention. The 0 default only applies if the
        // key were missing.
        assertEquals(20, (compose.activity.application as RenvaRoApplication).settings.getInt("backup-retention", 0))
    }

    @Test
    fun deletingTheAccountAsksFirstThenSignsOut() {
        openSettings()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Delete account"))
        compose.onNodeWithText("Delete account").performClick()
        // Cancelling first must keep the session.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Delete account?").assertDoesNotExist()
        assertTrue(model.signedIn)
        compose.onNodeWithText("Delete account").performClick()
        // Exact-text matching picks the dialog's Delete button, not the Delete account entry.
        compose.onNodeWithText("Delete").performClick()
        compose.idleUntil(30_000) { model.displayUi.value.route == "signin" }
        val app = compose.activity.application as RenvaRoApplication
        assertNull(app.tokenVault.get())
        // Logging in again must fail, which shows the account is gone on the server.
        assertTrue(runCatching { runBlocking { app.api.login(StandInServer.EMAIL, StandInServer.PASSWORD) } }.isFailure)
    }
}
