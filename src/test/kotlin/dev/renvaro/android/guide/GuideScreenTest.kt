/*
 * Runs the guide screen of MainActivity under Robolectric against StandInServer and checks both
 * rendered nodes and the guide store's state. openGuide signs in, opens Guides from the workspace
 * menu and waits for the first response, so each test starts on the server's default game. Game
 * and location picks are taps. Each game change triggers a new load, and settle waits for it
 * before assertions. Some tests override the class's 480dp window with their own @Config
 * qualifiers to reach the wide layout and the two-display case.
 */
package dev.renvaro.android.guide

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.os.Looper
import android.view.Display
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import dev.renvaro.android.MainActivity
import dev.renvaro.android.network.PcGameSlot
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager
import dev.renvaro.android.ui.idleUntil
import dev.renvaro.android.ui.signInThroughTheApp
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The guide through the running app against the stand-in, signed in to its production
 * account (FireRed and Crystal linked; FireRed's box 1 holds Pikachu and Rattata among others).
 * The stand-in's FireRed guide lists Route 1 (Pidgey, Rattata), Viridian Forest and Rock Tunnel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class GuideScreenTest {
    /**
     * StandInRule wraps the compose rule, so the server is up before MainActivity starts.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val model get() = compose.activity.model
    /**
     * Read afresh on every access, so each wait sees the newest state value.
     */
    private val state get() = model.guide.state.value

    private fun waitUntil(timeoutMillis: Long = 1_000, condition: () -> Boolean) = compose.idleUntil(timeoutMillis, condition)

    @Before
    fun openGuide() {
        compose.signInThroughTheApp()
        compose.onNodeWithContentDescription("Workspace menu").performClick()
        compose.onNodeWithText("Guides").performClick()
        waitUntil(30_000) { model.displayUi.value.route == "guide" }
        settle()
    }

    /**
     * Waits for a response and for loading to be false: the first condition covers the opening
     * load, the second any reload started by a tap or refresh.
     */
    private fun settle() = waitUntil(30_000) { state.response != null && !state.loading }

    @Test
    fun theGuideOpensOnTheServersDefaultGame() {
        // No game was chosen, so this is the game the server returns for a request with no game
        // id.
        assertEquals("firered", state.game?.id)
        // onFirst because the game name can appear on more than one node.
        compose.onAllNodesWithText("Pokémon FireRed").onFirst().assertExists()
        compose.onNodeWithContentDescription("Refresh Guides").assertExists()
    }

    // Another game, and the location remembered per game
    @Test
    fun pickingAGameAndALocation() {
        compose.onNodeWithText("Viridian Forest").performClick()
        assertEquals("viridian-forest", state.selectedLocationId)
        // Tapping the current game's name opens the chooser headed "Choose a guide".
        compose.onAllNodesWithText("Pokémon FireRed").onFirst().performClick()
        compose.onNodeWithText("Choose a guide").assertExists()
        compose.onNodeWithText("Pokémon Crystal").performClick()
        settle()
        assertEquals("crystal", state.game?.id)
        // Nothing was picked for "crystal" yet, so this is the store's default location for that
        // game.
        assertEquals("route-29", state.selectedLocationId)
        compose.onAllNodesWithText("Pokémon Crystal").onFirst().performClick()
        compose.onNodeWithText("Pokémon FireRed").performClick()
        settle()
        // Returning to "firered" restores the location picked before the switch, which the store
        // keeps per game.
        assertEquals("viridian-forest", state.selectedLocationId)
    }

    // Wide: the location list with its completion count
    @Test
    @Config(qualifiers = "w960dp-h960dp")
    fun theWideLayoutListsLocationsWithTheirCompletion() {
        // The wider window brings up the location list, whose summary counts completed locations
        // out of the three in the "firered" guide.
        compose.onNodeWithText("of 3 locations complete", substring = true).assertExists()
        compose.onNodeWithText("Rock Tunnel").performClick()
        assertEquals("rock-tunnel", state.selectedLocationId)
    }

    // Tiles, the summary, and the missing-only filter
    @Test
    fun encountersOpenTheirSummaryAndFilterToMissingOnes() {
        // caughtNumbers comes from the loaded response; the tile text below shows number 19
        // zero-padded to four digits as "#0019".
        val caught = state.response!!.caughtNumbers
        assertTrue(19 in caught)
        compose.onNodeWithText("Rattata").assertExists()
        compose.onNodeWithText("#0019").assertExists()
        // Levels are shown as a range joined by an en dash; onFirst because several encounters can
        // share a range.
        compose.onAllNodesWithText("Lv. 2–4").onFirst().assertExists()
        compose.onNodeWithText("Rattata").performClick()
        // The summary opened by the tile is closed through its content description before the
        // filter is used.
        compose.onNodeWithContentDescription("Close encounter summary").performClick()

        // With missingOnly on, a location whose encounters are all caught shows the "Everything
        // here is collected." message instead of tiles.
        compose.onNodeWithText("Missing").performClick()
        assertTrue(state.missingOnly)
        // Pidgey and Rattata are both in FireRed's box 1; of Rock Tunnel's four only Onix is.
        compose.onNodeWithText("Everything here is collected.").assertExists()
        compose.onNodeWithText("Rock Tunnel").performClick()
        compose.onNodeWithText("Zubat").assertExists()
        // Uncaught tiles stay visible under the filter while caught ones are hidden.
        compose.onNodeWithText("Onix").assertDoesNotExist()
        compose.onNodeWithText("Route 1").performClick()
        // "Show all" clears missingOnly, so the caught tiles of Route 1 render again.
        compose.onNodeWithText("Show all").performClick()
        assertFalse(state.missingOnly)
        compose.onNodeWithText("Rattata").assertExists()
    }

    @Test
    fun refreshReloadsAndAnErrorCanBeDismissed() {
        compose.onNodeWithContentDescription("Refresh Guides").performClick()
        settle()
        assertNull(state.error)
        // Called on the store directly with an id the server does not know, so the load fails and
        // sets error.
        model.guide.selectGame("no-such-game")
        waitUntil(30_000) { state.error != null }
        compose.onNodeWithContentDescription("Dismiss Guide error").performClick()
        // Dismissing clears error while the "firered" guide loaded before the failed call stays.
        assertNull(state.error)
        assertEquals("firered", state.game?.id)
    }

    // Offered only while the second display is presented (an AYN Thor's lower screen)
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    fun theGuideMovesToTheLowerScreenAndItsCloseThereHidesIt() {
        // Before a second display exists, the lower-screen option is absent.
        compose.onNodeWithText("Show on lower screen").assertDoesNotExist()
        // The option appears only after these Build values are set, an external display is
        // attached, and the workspace reports presentationActive.
        ShadowBuild.setManufacturer("AYN")
        ShadowBuild.setModel("Thor")
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi", Display.TYPE_EXTERNAL)
        // Idling the main looper for two seconds lets display callbacks and any work posted with a
        // delay of up to two seconds run.
        compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        waitUntil(10_000) { model.workspace.state.value.presentationActive }
        compose.onNodeWithText("Show on lower screen").performClick()
        // Moving the guide switches the main display back to the "workspace" route and sets
        // lowerDisplayOnly.
        waitUntil(10_000) { model.displayUi.value.route == "workspace" }
        assertTrue(state.lowerDisplayOnly)
        compose.onNodeWithContentDescription("Close Guide").performClick()
        // Uses the one-second default wait; the close control on the lower screen clears
        // lowerDisplayOnly.
        waitUntil { !state.lowerDisplayOnly }
    }

    // Ralts is only in FireRed's box 2 (slot 4); Emerald's Route 102 has only Ralts.
    @Test
    fun theMissingOnlyFilterFollowsAPokemonDepositedInTheVault() {
        // Selected through the store rather than the chooser, then settled before the filter is
        // tapped.
        model.guide.selectGame("emerald")
        settle()
        compose.onNodeWithText("Missing").performClick()
        compose.onNodeWithText("Everything here is collected.").assertExists()
        val fireRed = model.workspace.state.value.workspace!!.games.first { it.id == StandInServer.FIRERED_ID }
        // depositToPc is a suspend call on the workspace API, so runBlocking waits for it; the
        // slot carries the save's snapshotHash, which must be non-null here.
        runBlocking { model.workspace.api.depositToPc(PcGameSlot(fireRed.id, 1, 3, fireRed.snapshotHash!!)) }
        // The guide picks up the deposit only through a reload, so Refresh is tapped and settled
        // first.
        compose.onNodeWithContentDescription("Refresh Guides").performClick()
        settle()
        assertTrue(280 in state.response!!.caughtNumbers)
        // After the deposit, 280 is still in caughtNumbers and the filter still reports nothing
        // missing.
        compose.onNodeWithText("Everything here is collected.").assertExists()
    }
}
