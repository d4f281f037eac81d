/*
 * Drives the events screen of the running MainActivity under Robolectric against StandInServer,
 * and reads the events store's state to confirm what each tap did. Every test starts in
 * openEvents, which signs in, opens the "events" route from the workspace menu and selects the
 * FIRERED_ID save, so a catalog is already loaded. Taps go through Compose test nodes. waitUntil,
 * settle and pick then poll model state until the store stops loading or staging, because the
 * store works asynchronously and an assertion made straight after a tap could read stale state.
 */
package dev.renvaro.android.events

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.renvaro.android.MainActivity
import dev.renvaro.android.ui.idleUntil
import dev.renvaro.android.ui.signInThroughTheApp
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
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
 * Events through the running app against the stand-in, signed in to its production
 * account. FireRed (generation 3) offers the Aurora Ticket Wonder Card and the direct Wishing Star
 * Ralts; Crystal (generation 2) offers Dragon's Den Dratini and the direct Bill's Eevee.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class EventsScreenTest {
    /**
     * Order 0 makes StandInRule the outer rule, so it is in place before the compose rule launches
     * MainActivity and is torn down only after the activity is.
     */
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than stored values, so every read sees the activity's current model
     * and the latest emitted events state.
     */
    private val model get() = compose.activity.model
    private val state get() = model.events.state.value

    /**
     * The default timeout is one second; waits on server work pass 30 seconds instead.
     */
    private fun waitUntil(timeoutMillis: Long = 1_000, condition: () -> Boolean) = compose.idleUntil(timeoutMillis, condition)

    @Before
    fun openEvents() {
        compose.signInThroughTheApp()
        compose.onNodeWithContentDescription("Workspace menu").performClick()
        compose.onNodeWithText("Events").performClick()
        // The menu tap only starts navigation, so this waits for the route to switch before a save
        // is selected.
        waitUntil(30_000) { model.displayUi.value.route == "events" }
        pick(StandInServer.FIRERED_ID)
    }

    /**
     * Settled means a catalog is present and neither a load nor a staging call is running; staging
     * tests need both flags clear before they read notice or stagedEventKeys.
     */
    private fun settle() = waitUntil(30_000) { state.catalog != null && !state.loading && !state.staging }

    /**
     * Selects a linked save by tapping the display name taken from the store's own game list. The
     * tap is skipped when gameId is already selected. The final wait holds until the loaded
     * catalog belongs to gameId, so a catalog still showing the previous save can't satisfy it.
     */
    private fun pick(gameId: String) {
        waitUntil(30_000) { state.games.isNotEmpty() }
        if (state.selectedGameId != gameId) {
            // onAllNodesWithText with onFirst is used because more than one node can carry the
            // same display name.
            compose.onAllNodesWithText(state.games.first { it.id == gameId }.displayName).onFirst().performClick()
        }
        waitUntil(30_000) { state.catalog?.game?.id == gameId && !state.loading }
    }

    @Test
    fun pickingALinkedSaveLoadsItsCatalog() {
        assertEquals(StandInServer.FIRERED_ID, state.catalog?.game?.id)
        pick(StandInServer.CRYSTAL_ID)
        // The comparison is order-sensitive: the catalog must list the two distributions in
        // exactly this order.
        assertEquals(listOf("Dragon's Den Dratini", "Bill's Eevee"), state.catalog!!.events.map { it.distribution })
        assertNull(state.error)
    }

    @Test
    fun theSavesEventsAreListed() {
        compose.onNodeWithText("Aurora Ticket").assertExists()
        compose.onNodeWithText("Wishing Star Ralts").assertExists()
    }

    @Test
    fun searchNarrowsTheList() {
        compose.onNodeWithContentDescription("Search events").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("ralts")
        // After Done, waitForIdle lets the filtered list recompose before the node checks.
        compose.onNodeWithText("Done").performClick()
        compose.waitForIdle()
        compose.onNodeWithText("Wishing Star Ralts").assertExists()
        compose.onNodeWithText("Aurora Ticket").assertDoesNotExist()
        // The store's filtered list is checked as well as the rendered nodes, so the two can't
        // disagree unnoticed.
        assertEquals(listOf("g3-wishmaker-ralts"), state.visibleEvents().map { it.id })
    }

    // Details, then a Wonder Card straight to the server
    @Test
    fun aWonderCardIsStagedFromItsDetails() {
        compose.onNodeWithText("Aurora Ticket").performClick()
        waitUntil(10_000) { state.detailsEventId == "g3-aurora-ticket" }
        compose.onNodeWithText("Stage for Sync All").performClick()
        // Staging calls the server, so the test waits for the staging flag to drop before reading
        // the notice.
        settle()
        assertNotNull(state.notice)
        assertTrue(state.notice!!.endsWith("Run Sync All to apply it to the device save."))
        // Staged events are keyed as "<gameId>:<eventId>", so the same event id under two saves
        // gives two distinct keys.
        assertTrue("${StandInServer.FIRERED_ID}:g3-aurora-ticket" in state.stagedEventKeys)
        // Staging must also reach the workspace store as a pendingBatch, which, as the notice
        // says, Sync All then applies.
        waitUntil(30_000) { model.workspace.state.value.workspace?.pendingBatch != null }
        compose.onNodeWithText("Close").performClick()
        // With the details closed, the event's row shows the Staged label.
        compose.onNodeWithText("Staged").assertExists()
    }

    // A direct Pokémon asks first
    @Test
    fun aDirectPokemonIsStagedOnlyAfterConfirmation() {
        compose.onNodeWithText("Wishing Star Ralts").performClick()
        // Reviewing only records pendingDirectEventId; nothing is staged until "Generate directly"
        // is tapped.
        compose.onNodeWithText("Review direct generation").performClick()
        assertEquals("g3-wishmaker-ralts", state.pendingDirectEventId)
        assertTrue(state.stagedEventKeys.isEmpty())
        compose.onNodeWithText("Generate directly").performClick()
        settle()
        assertTrue("${StandInServer.FIRERED_ID}:g3-wishmaker-ralts" in state.stagedEventKeys)
        // The reload after staging runs without the loading flag.
        waitUntil(30_000) { state.catalog!!.events.first { it.id == "g3-wishmaker-ralts" }.canStage == false }
    }

    @Test
    fun syncAllLeavesForThePreviewAndClosesSearch() {
        compose.onNodeWithContentDescription("Search events").performClick()
        assertTrue(state.searchOpen)
        compose.onNodeWithContentDescription("Close search").performClick()
        // Refresh followed by settle ensures a loaded catalog before Sync All is tapped.
        compose.onNodeWithContentDescription("Refresh events").performClick()
        settle()
        compose.onNodeWithText("Sync All").performClick()
        // Sync All moves the app to the "preview" route, and on leaving, the events state has
        // searchOpen false and no detailsEventId.
        waitUntil(30_000) { model.displayUi.value.route == "preview" }
        assertFalse(state.searchOpen)
        assertNull(state.detailsEventId)
    }
}
