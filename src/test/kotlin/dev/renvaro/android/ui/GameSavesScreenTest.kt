package dev.renvaro.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import dev.renvaro.android.MainActivity
import dev.renvaro.android.saves.GameSaveAction
import dev.renvaro.android.storage.ContentDocuments
import dev.renvaro.android.testing.SaveDocuments
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** From the running app: the Game Saves list, adding and linking saves, their actions. */
@RunWith(RobolectricTestRunner::class)
class GameSavesScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val model get() = compose.activity.model

    private fun openGameSaves() {
        compose.signInThroughTheApp()
        compose.openFromAppMenu("Game Saves")
        compose.waitUntil { model.displayUi.value.route == "games" }
    }

    /** Answers the system document picker the screen opened with [uri]. */
    private fun pickDocument(uri: Uri) {
        val activity = shadowOf(compose.activity)
        // The request is peeked, not consumed. The check fails with this message if the screen
        // never started a picker.
        val request = checkNotNull(activity.peekNextStartedActivityForResult()) { "No document picker was opened" }
        // The request must be an open-document picker, not some other activity.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        // receiveResult hands the Uri to the activity as a RESULT_OK result for that request.
        compose.runOnUiThread { activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        // Let the screen take in the Uri before the caller's next step.
        compose.waitForIdle()
    }

    private fun addNewGame(name: String, gameCode: String, uri: Uri) {
        // The same matcher serves both steps. From the list it opens the add route, and on the add
        // form it submits.
        compose.onNode(hasText("Add Game") and hasClickAction()).performClick()
        compose.waitUntil { model.displayUi.value.route == "add" }
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Game code").performTextInput(gameCode)
        compose.onNodeWithText("Choose save file").performClick()
        pickDocument(uri)
        compose.onNode(hasText("Add Game") and hasClickAction()).performClick()
    }

    @Test
    fun addingASaveRegistersItAndListsIt() {
        openGameSaves()
        addNewGame("My Emerald", "EMERALD", SaveDocuments.write("emerald.sav", "EMERALD"))
        // Up to 30 seconds, because registering reads the document and goes through the server.
        compose.waitUntil(30_000) { model.games.value.any { it.displayName == "My Emerald" } }
        compose.waitUntil { model.displayUi.value.route == "games" }
        val game = model.games.value.single { it.displayName == "My Emerald" }
        assertEquals("EMERALD", game.expectedGameCode)
        assertTrue(game.enabled)
        compose.onNodeWithText("My Emerald").assertExists()
        // A newly added save is enabled and not yet synced, shown with this status line.
        compose.onNodeWithText("Not synced yet · In Sync All").assertExists()
    }

    @Test
    fun anUnreadableDocumentRegistersNothing() {
        openGameSaves()
        // missing.sav is never written, so opening it fails in the provider. The app must show a
        // message, register nothing and stay on the add route.
        addNewGame("Missing", "RUBY", Uri.parse("content://${ContentDocuments.AUTHORITY}/missing.sav"))
        compose.waitUntil(30_000) { !model.ui.value.busy && model.ui.value.message != null }
        assertTrue(model.games.value.isEmpty())
        assertEquals("add", model.displayUi.value.route)
    }

    @Test
    fun linkingACloudGameThenUnlinkingItFromTheMenu() {
        openGameSaves()
        compose.onNode(hasText("Add Game") and hasClickAction()).performClick()
        // The account's cloud games are loaded after Add Game opens, so the test waits for FireRed
        // to appear.
        compose.waitUntil(30_000) { model.cloudGames.value.any { it.id == StandInServer.FIRERED_ID } }
        val fireRed = model.cloudGames.value.single { it.id == StandInServer.FIRERED_ID }
        // Matches the Link node whose sibling carries FireRed's display name.
        val link = hasText("Link") and hasAnySibling(hasText(fireRed.displayName))
        // The list is scrolled first so the Link node exists to click.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(link)
        compose.onNode(link).performClick()
        // Linking opens the picker, answered with a FireRed seed save.
        pickDocument(SaveDocuments.write("firered.sav", "FIRERED"))
        compose.waitUntil(30_000) { model.games.value.any { it.gameSaveId == StandInServer.FIRERED_ID } }
        compose.waitUntil { model.displayUi.value.route == "games" }

        compose.onNode(hasContentDescription("Manage ${fireRed.displayName}")).performClick()
        // The menu's entry (the details panel's own button is disabled under it), then the confirmation's.
        compose.onNode(hasText("Unlink device") and isEnabled()).performClick()
        // The confirmation's button is told apart from the menu's by its Cancel sibling.
        compose.onNode(hasText("Unlink device") and hasAnySibling(hasText("Cancel"))).performClick()
        compose.waitUntil(30_000) { model.games.value.isEmpty() }
        compose.onNodeWithText(fireRed.displayName).assertDoesNotExist()
    }

    @Test
    fun theSwitchTakesASaveOutOfSyncAll() {
        openGameSaves()
        addNewGame("My Ruby", "RUBY", SaveDocuments.write("ruby.sav", "RUBY"))
        compose.waitUntil(30_000) { model.games.value.any { it.displayName == "My Ruby" } && !model.ui.value.busy }
        compose.onNode(hasContentDescription("Include My Ruby in Sync All")).performClick()
        // Wait until the switch's change shows as disabled and the model is no longer busy.
        compose.waitUntil(30_000) { model.games.value.single().enabled.not() && !model.ui.value.busy }
        assertFalse(model.games.value.single().enabled)
        compose.onNodeWithText("Not synced yet · Not in Sync All").assertExists()
    }

    /** A controller press in the open dialog's window. */
    private fun pressInDialog(keyCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
        compose.waitForIdle()
        // Keys go to the latest dialog's window, since the menu dialog, not the activity, has
        // focus.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(action, keyCode)) }
    }

    @Test
    fun theMenuHighlightsTheEntryThatAControllerRuns() {
        openGameSaves()
        addNewGame("My Ruby", "RUBY", SaveDocuments.write("ruby.sav", "RUBY"))
        compose.waitUntil(30_000) { model.games.value.any { it.displayName == "My Ruby" } && !model.ui.value.busy }
        compose.onNode(hasContentDescription("Manage My Ruby")).performClick()
        // Two presses down from the first entry are expected to reach UNLINK_DEVICE.
        repeat(2) { pressInDialog(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(GameSaveAction.UNLINK_DEVICE, model.gameSavesUi.state.value.selectedAction)
        // A runs the highlighted entry, which opens the unlink confirmation.
        pressInDialog(KeyEvent.KEYCODE_BUTTON_A)
        compose.onNodeWithText("Unlink My Ruby?").assertExists()
    }
}
