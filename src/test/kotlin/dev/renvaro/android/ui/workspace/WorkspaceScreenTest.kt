/*
 * Exercises My PC end to end. Before each test, it waits for the start's update check to settle
 * and signs in through the app, which leaves the workspace loaded. Tests then tap, long-press,
 * swipe or send D-pad key events, and read the workspace state through the activity's model. Any
 * step that reaches StandInServer is followed by settle(), which waits twice for My PC to be
 * loaded and idle before state is asserted. The Config qualifier gives every test a 480dp by 960dp
 * screen.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.assertTextContains
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import dev.renvaro.android.MainActivity
import dev.renvaro.android.network.PcVaultState
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import dev.renvaro.android.ui.idleUntil
import dev.renvaro.android.ui.settleMyPc
import dev.renvaro.android.ui.signInThroughTheApp
import dev.renvaro.android.workspace.WorkspacePane
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * My PC through the running app against the stand-in, signed in to its
 * production account. FireRed's box 1 holds Pikachu (slot 1), Kadabra (2), Scyther (5) and
 * Rattata (8); Cloud PC box 1 holds Mewtwo, Bulbasaur and Dratini.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class WorkspaceScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so each use of state reads the current value after the last step; keeping
     * it in a local would freeze it.
     */
    private val model get() = compose.activity.model
    private val state get() = model.workspace.state.value

    @Before
    fun openMyPc() {
        // Under load the start's update check (its offer is dismissed at sign-in) can take longer than sign-in waits.
        waitUntil(90_000) { model.appUpdate.value.let { it.promptVisible || it.status != null || it.error != null } }
        compose.signInThroughTheApp()
    }

    /**
     * Replaces the compose clock wait with idleUntil, so results posted to the main looper are
     * seen. The default timeout is one second.
     */
    private fun waitUntil(timeoutMillis: Long = 1_000, condition: () -> Boolean) = compose.idleUntil(timeoutMillis, condition)

    private fun settle() = compose.settleMyPc()

    private fun gameBoxes() = compose.onNodeWithText("Game boxes").performClick()

    private fun cloudPc() = compose.onNodeWithText("Cloud PC").performClick()

    /**
     * A long press on the Pokémon found by content description opens its action list. That lookup
     * fails unless exactly one node has that description. The wait allows up to ten seconds for
     * the named action to appear before it is tapped.
     */
    private fun actions(name: String, action: String) {
        compose.onNodeWithContentDescription(name).performTouchInput { longClick() }
        waitUntil(10_000) { compose.onAllNodesWithText(action).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(action).performClick()
    }

    /** Releases Rattata from FireRed's box 1, which leaves a staged batch. */
    private fun stageARelease() {
        gameBoxes()
        actions("Rattata", "Release Pokémon")
        // The release only goes to the server after the tagged confirmation; settle() then waits
        // for the reload.
        compose.onNodeWithTag("confirm-release").performClick()
        settle()
    }

    private fun openMenu() = compose.onNodeWithContentDescription("Workspace menu").performClick()

    @Test
    fun myPcLoadsTheGamesAndTheVaultAndRefreshesFromItsMenu() {
        cloudPc()
        // The Cloud PC pane starts on its first box.
        compose.onNodeWithTag("cloud-box-name").assertTextContains("Box 1")
        gameBoxes()
        // selectedGame is expected to be set after sign-in; !! throws if it is not.
        compose.onNodeWithText(state.selectedGame!!.displayName).assertExists()
        openMenu()
        compose.onNodeWithText("Refresh My PC").performClick()
        settle()
        // Running an entry closes the menu, and the refresh leaves no error.
        assertFalse(state.chromeMenuOpen)
        assertNull(state.error)
    }

    @Test
    fun theArrowsStepTheGameBoxAndTheCloudBox() {
        gameBoxes()
        assertEquals(WorkspacePane.GAME, state.activePane)
        compose.onNodeWithContentDescription("Next").performClick()
        // selectedBox counts from 0, so one Next from the first box gives 1, which the screen
        // shows as Box 2.
        assertEquals(1, state.selectedBox)
        compose.onNodeWithText("Box 2").assertExists()
        cloudPc()
        compose.onNodeWithContentDescription("Next Cloud PC box").performClick()
        compose.onNodeWithTag("cloud-box-name").assertTextContains("Box 2")
    }

    // A swipe over the vault's slots, which take focus as it passes
    @Test
    fun aSwipeAcrossTheVaultSlotsStepsTheCloudBox() {
        cloudPc()
        // A left swipe over the tagged area steps the vault forward by one box.
        compose.onNodeWithTag("cloud-box-swipe").performTouchInput { swipeLeft() }
        compose.onNodeWithTag("cloud-box-name").assertTextContains("Box 2")
    }

    @Test
    fun aTapOpensTheOverviewWithItsMovesAndCloseEndsIt() {
        gameBoxes()
        compose.onNodeWithContentDescription("Pikachu").performClick()
        assertTrue(state.overviewVisible)
        compose.onNodeWithText("Moves").assertExists()
        // More than one node carries this description, so onFirst picks one instead of failing on
        // the ambiguity.
        compose.onAllNodesWithContentDescription("Close Pokémon Overview").onFirst().performClick()
        assertFalse(state.overviewVisible)
    }

    @Test
    fun movingAPokemonIntoTheVaultStagesADeposit() {
        gameBoxes()
        actions("Pikachu", "Move Pokémon")
        // A non-null carry means Pikachu is picked up and waiting for a destination.
        assertNotNull(state.carry)
        compose.onNodeWithText("Swap").performClick()
        // With Pikachu carried, Swap and then the empty vault slot are tapped, and Stage move
        // confirms the deposit.
        compose.onNodeWithContentDescription("Box 1, empty slot 4").performClick()
        compose.onNodeWithText("Stage move").performClick()
        settle()
        assertNull(state.carry)
        assertNotNull(state.workspace!!.pendingBatch)
        // single throws unless exactly one vault entry has species 25. That entry must be in
        // PENDING_DEPOSIT, since the move is only staged.
        assertEquals(PcVaultState.PENDING_DEPOSIT, state.workspace!!.vault.single { it.pokemon.species == 25 }.state)
    }

    @Test
    fun releasingAPokemonGoesThroughItsReview() {
        gameBoxes()
        actions("Rattata", "Release Pokémon")
        compose.onNodeWithText("Release Rattata?").assertExists()
        compose.onNodeWithTag("confirm-release").performClick()
        settle()
        assertNull(state.releaseReview)
        // No Pokémon of species 19 remains in FireRed's game data after the release.
        assertTrue(state.workspace!!.games.first { it.id == StandInServer.FIRERED_ID }.pokemon.none { it.species == 19 })
    }

    @Test
    fun aBulkSelectionMovesItsPokemonToTheVault() {
        gameBoxes()
        // Tags carry the pane name. Here bulk mode starts on the game pane, the two taps add
        // Pikachu and Rattata, and the actions list is opened.
        compose.onNodeWithTag("bulk-start-GAME").performClick()
        compose.onNodeWithContentDescription("Pikachu").performClick()
        compose.onNodeWithContentDescription("Rattata").performClick()
        compose.onNodeWithTag("bulk-actions-GAME").performClick()
        compose.onNodeWithText("Move to Cloud PC").performClick()
        settle()
        // A finished bulk move clears the selection.
        assertNull(state.bulkSelection)
        assertTrue(state.workspace!!.vault.any { it.pokemon.species == 19 })
    }

    // Select, the D-pad, Select again opens the bulk actions; A runs the first
    @Test
    fun aControllerRangeOpensTheBulkActionsAndAMovesItToTheVault() {
        gameBoxes()
        listOf(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT).forEach(::press)
        // Index 0 means the first bulk action is highlighted, so A runs Move to Cloud PC.
        assertEquals(0, state.bulkSelection?.selectedActionIndex)
        compose.onNodeWithText("Move to Cloud PC").assertExists()
        press(KeyEvent.KEYCODE_BUTTON_A)
        settle()
        assertNull(state.bulkSelection)
        // The range the keys marked is expected to put species 25, 64 and 19 in the vault;
        // containsAll allows other entries already there.
        assertTrue(state.workspace!!.vault.map { it.pokemon.species }.containsAll(listOf(25, 64, 19)))
    }

    @Test
    fun rememberingAMoveSendsTheChosenMoves() {
        gameBoxes()
        actions("Scyther", "Remember moves")
        settle()
        val relearn = state.relearn!!
        // Picks the first offered move not already selected, so the tap below adds a move rather
        // than removing one.
        val added = relearn.options.first { it.moveId !in relearn.selectedMoveIds }
        compose.onNodeWithText(added.name).performClick()
        assertTrue(added.moveId in state.relearn!!.selectedMoveIds)
        // The Apply button's text holds more than the word, hence substring; hasClickAction keeps
        // the match to the button.
        compose.onNode(hasText("Apply", substring = true) and hasClickAction()).performClick()
        settle()
        assertNull(state.relearn)
        // The move chosen above is now in the acted-on Pokémon's move list in the reloaded game.
        assertTrue(state.selectedGame!!.pokemon.first { it.species == 123 }.moves.any { it.id == added.moveId })
    }

    @Test
    fun evolvingATradeEvolutionStagesIt() {
        gameBoxes()
        // The action's label names the target species, and the tap first loads the evolution
        // check, which settle() waits for.
        actions("Kadabra", "Evolve into Alakazam")
        settle()
        compose.onNodeWithText("Evolve Kadabra into Alakazam?").assertExists()
        compose.onNodeWithText("Evolve").performClick()
        settle()
        assertNull(state.evolution)
        // After the evolution, species 65 is present in the selected game.
        assertTrue(state.selectedGame!!.pokemon.any { it.species == 65 })
    }

    @Test
    fun aVaultBoxIsCreatedRenamedAndDeleted() {
        cloudPc()
        compose.onNodeWithTag("cloud-box-menu").performClick()
        compose.onNodeWithText("Create box").performClick()
        // Saving without typing a name keeps the suggested one. The test expects the new box to be
        // named and shown as Box 3.
        compose.onNodeWithTag("vault-box-save").performClick()
        settle()
        compose.onNodeWithTag("cloud-box-name").assertTextContains("Box 3")
        compose.onNodeWithTag("cloud-box-menu").performClick()
        compose.onNodeWithText("Rename or resize").performClick()
        // performTextReplacement clears the field before typing, so the suggested name does not
        // remain.
        compose.onNodeWithTag("vault-box-name-field").performTextReplacement("Team Rocket")
        compose.onNodeWithTag("vault-box-save").performClick()
        settle()
        compose.onNodeWithTag("cloud-box-name").assertTextContains("Team Rocket")
        compose.onNodeWithTag("cloud-box-menu").performClick()
        // The newly created box holds no Pokémon, so the delete-empty entry applies to it.
        compose.onNodeWithText("Delete empty box").performClick()
        compose.onNodeWithTag("vault-box-delete").performClick()
        settle()
        assertTrue(state.orderedVaultBoxes.none { it.name == "Team Rocket" })
    }

    @Test
    fun cancellingTheStagedBatchAsksFirst() {
        stageARelease()
        // Cancelling first shows a dialog, and the batch stays until it is confirmed.
        compose.onNodeWithTag("cancel-staged-top-bar").performClick()
        compose.onNodeWithTag("cancel-staged-dialog").assertExists()
        assertNotNull(state.workspace!!.pendingBatch)
        compose.onNodeWithTag("confirm-cancel-staged").performClick()
        settle()
        assertNull(state.workspace!!.pendingBatch)
        // Once the staged release is cancelled, species 19 is back in the selected game.
        assertTrue(state.selectedGame!!.pokemon.any { it.species == 19 })
    }

    @Test
    fun theMyPcMenuReachesSettings() {
        openMenu()
        compose.onNodeWithText("My PC menu").assertExists()
        compose.onNodeWithText("Settings").performClick()
        // Opening Settings is a route change, so the wait drains the looper for up to ten seconds.
        waitUntil(10_000) { model.displayUi.value.route == "settings" }
        assertFalse(state.chromeMenuOpen)
    }

    // The same menu by D-pad: Up from the first entry wraps to the last, Settings
    @Test
    fun theMyPcMenuRunsAnEntryByDpad() {
        openMenu()
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        waitUntil(10_000) { model.displayUi.value.route == "settings" }
        assertFalse(state.chromeMenuOpen)
    }

    /** A controller press, once the screen has drawn what the last step changed (the menu takes focus when drawn). */
    private fun press(keyCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
        compose.waitForIdle()
        val now = SystemClock.uptimeMillis()
        // Goes through the activity's dispatchKeyEvent with a D-pad source, as a controller press
        // would.
        compose.runOnUiThread { compose.activity.dispatchKeyEvent(KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_DPAD)) }
    }

    @Test
    fun theSyncButtonOpensTheSyncAllPreview() {
        stageARelease()
        // The top bar's sync control appears while a batch is staged, and it leads to the Sync All
        // preview.
        compose.onNodeWithContentDescription("Sync pending changes").performClick()
        waitUntil(30_000) { model.displayUi.value.route == "preview" }
    }
}
