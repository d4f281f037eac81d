/*
 * Drives the WorkspaceStore of a signed-in model through My PC's action flows and checks its state
 * after each request has finished. Each test gets a fresh model from run. signIn switches the
 * model's display to the workspace and waits until the first snapshot has loaded. Every store call
 * that reaches the server is followed by settle, and assertions read the store's current state
 * value through the state getter. game casts the game-pane selection at a slot, so it throws when
 * that slot is empty.
 */
package dev.renvaro.android.workspace

import dev.renvaro.android.ModelRun
import dev.renvaro.android.network.PcVaultSlot
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * My PC's store rules through the app's own store (AppViewModel's workspace) against the stand-in
 * server, signed in to its production account: FireRed is the selected game.
 */
@RunWith(RobolectricTestRunner::class)
class WorkspaceStoreTest {
    @get:Rule val standIn = StandInRule()
    private val run = ModelRun()
    private lateinit var store: WorkspaceStore

    @Before
    fun signIn() {
        val model = run.start()
        run.signIn(model, StandInServer.EMAIL, StandInServer.PASSWORD)
        model.updateDisplayUi("workspace", false)
        store = model.workspace
        settle()
    }

    @After fun close() = run.close()

    private val state get() = store.state.value

    /**
     * Returns once a workspace is loaded and none of the busy flags is set, so the assertions
     * after it read state from after the request, not from partway through it.
     */
    private fun settle() = run.until {
        state.workspace != null && !state.loading && !state.refreshing && !state.mutating && !state.actionLoading
    }

    /**
     * A cast of a null selection throws here, so the tests use game only for slots they expect to
     * be filled.
     */
    private fun game(slot: Int) = state.selectionAt(WorkspacePane.GAME, slot) as PokemonSelection.Game

    @Test
    fun aStaleSnapshotKeepsTheCarryAndShowsTheServersMessage() {
        val pikachu = game(0)
        // Another device stages a move in FireRed, so the snapshot My PC loaded is stale.
        val pidgey = game(6).source
        // This call goes straight to the API instead of through the store, so the store still
        // holds FireRed's old snapshot hash.
        runBlocking { run.app.api.moveInGame(pidgey, pidgey.copy(slot = 10)) }

        store.openActions(pikachu)
        store.activateActionAt(PokemonAction.MOVE.ordinal)
        val box2 = state.orderedVaultBoxes[1]
        // The target is slot 0 of the second vault box in display order, so this is a move from
        // the game into the cloud that carries the outdated hash.
        store.requestDrop(DropTarget.Cloud(PcVaultSlot(box2.id, 0), box2.name))
        store.confirmMove()
        settle()

        // After the refused move the carried Pokémon is still picked up, so the user can refresh
        // and drop it again.
        assertEquals(pikachu.key, state.carry?.key)
        assertEquals("FireRed changed since My PC loaded. Refresh and try again.", state.error)
    }

    @Test
    fun relearnRefusesAFifthMoveAndSendsTheChosenFour() {
        store.openActions(game(4))
        store.activateActionAt(PokemonAction.RELEARN.ordinal)
        settle()
        val relearn = state.relearn!!
        // Scyther starts with three moves, so exactly one more fits.
        assertEquals(listOf(33, 45, 141), relearn.selectedMoveIds)

        store.activateRelearnAt(3)
        // This second tap would make a fifth move, and the assertion below shows that the
        // selection stays at four.
        store.activateRelearnAt(4)
        assertEquals(listOf(33, 45, 141, 16), state.relearn!!.selectedMoveIds)
        // applyIndex comes from the relearn value read before the taps, so the test relies on that
        // index staying the same as the selection grows.
        store.activateRelearnAt(relearn.applyIndex)
        settle()

        assertNull(state.relearn)
        assertEquals("Scyther will remember its moves. Run Sync All to apply it.", state.notice)
        // The staged moves already show in the game pane before Sync All runs.
        assertEquals(listOf(33, 45, 141, 16), game(4).pokemon.moves.map { it.id })
    }

    @Test
    fun evolvingLearnsTheNewMovesInFreeSlotsFirstThenInPlaceOfTheOldest() {
        store.openActions(game(1))
        store.activateActionAt(PokemonAction.EVOLVE.ordinal)
        settle()
        val evolution = state.evolution!!
        assertEquals(listOf(94, 105), evolution.evolutionMoves.map { it.moveId })
        assertNull(evolution.reason)

        store.chooseEvolution(true)
        settle()

        assertNull(state.evolution)
        assertEquals("Kadabra will evolve into Alakazam. Run Sync All to apply it.", state.notice)
        assertEquals("Alakazam", game(1).pokemon.speciesName)
        // The expected order fits three starting moves: 94 fills the free fourth slot, then 105
        // takes the first slot in place of the oldest move.
        assertEquals(listOf(105, 45, 93, 94), game(1).pokemon.moves.map { it.id })
    }

    @Test
    fun cancellingTheStagedBatchGoesThroughItsReview() {
        val rattata = game(7)
        store.openActions(rattata)
        store.activateActionAt(PokemonAction.RELEASE.ordinal)
        store.chooseRelease(true)
        settle()
        val batch = state.workspace!!.pendingBatch!!
        // Once the release is staged, slot 7 of the game pane is empty.
        assertNull(state.selectionAt(WorkspacePane.GAME, 7))

        // Requesting a cancel only opens a review of the batch, and the batch stays pending until
        // cancelPendingBatch is called.
        store.requestCancelPendingBatch()
        assertEquals(batch.id, state.pendingBatchCancellation?.batchId)
        assertNotNull(state.workspace!!.pendingBatch)
        store.cancelPendingBatch()
        settle()

        assertNull(state.pendingBatchCancellation)
        assertNull(state.workspace!!.pendingBatch)
        // Cancelling puts the released Rattata back in slot 7.
        assertEquals(rattata.pokemon.speciesName, game(7).pokemon.speciesName)
    }

    @Test
    fun vaultBoxNamesFollowTheRulesAndANonEmptyBoxIsNotDeleted() {
        store.openCreateVaultBox()
        // Two vault boxes exist at sign-in, so the proposed name is Box 3.
        assertEquals("Box 3", state.vaultBoxEditor?.name)
        // A name made only of whitespace is refused, and the editor stays open so the name can be
        // corrected.
        store.submitVaultBoxName(" \t ")
        assertEquals("A box name must contain between 1 and 40 visible characters.", state.error)
        assertNotNull(state.vaultBoxEditor)

        // The name is trimmed and its inner run of whitespace becomes a single space, which gives
        // Team Rocket.
        store.submitVaultBoxName("  Team \n  Rocket ")
        settle()
        val created = state.selectedVaultBox!!
        assertEquals("Team Rocket", created.name)
        // The id of the new box is stored in settings under this key as the selected cloud box.
        assertEquals(created.id, run.app.settings.getString("workspace-selected-cloud-box-id", null))

        // Mewtwo moves into the new box at once (MOVE_VAULT), so the box is no longer empty.
        store.openActions(PokemonSelection.Cloud(state.workspace!!.vault.first { it.pokemon.species == 150 }))
        store.activateActionAt(PokemonAction.MOVE.ordinal)
        store.requestDrop(DropTarget.Cloud(PcVaultSlot(created.id, 0), created.name))
        store.confirmMove()
        settle()
        // The focus must be on the new box before the delete request, because the delete acts on
        // the box that is selected.
        store.focusCloud(created.id, 0)
        store.requestDeleteVaultBox()
        store.confirmDeleteVaultBox()
        settle()

        assertEquals("Only an empty box can be deleted. Move the Pokémon out of Team Rocket first.", state.error)
        // After the refused delete, the selection stays on the box that was kept.
        assertEquals(created.id, state.selectedVaultBox?.id)
    }
}
