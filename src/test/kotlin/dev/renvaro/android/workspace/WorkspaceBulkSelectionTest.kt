package dev.renvaro.android.workspace

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcGameSlot
import dev.renvaro.android.network.PcMoveLearning
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcReleaseSource
import dev.renvaro.android.network.PcRepository
import dev.renvaro.android.network.PcStats
import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.network.PcVaultEntry
import dev.renvaro.android.network.PcVaultSlot
import dev.renvaro.android.network.PcVaultState
import dev.renvaro.android.network.PcWorkspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Bulk selection's cap, driven through a fake PcRepository: the stand-in's boxes hold 30 slots, so
 * only a larger box can reach 60. Unconfined coroutines let each store call finish before the next
 * line.
 */
@RunWith(RobolectricTestRunner::class)
class WorkspaceBulkSelectionTest {
    /**
     * 64 characters, used as the single game's snapshotHash.
     */
    private val hash = "a".repeat(64)
    private val settings = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("workspace-store-test", Context.MODE_PRIVATE)
    private val api = FakePc()
    private lateinit var store: WorkspaceStore

    @Before
    fun setUp() {
        // commit() clears synchronously before the store is built, so nothing a previous test
        // saved is read back.
        settings.edit().clear().commit()
        store = WorkspaceStore(api, settings, CoroutineScope(Dispatchers.Unconfined))
    }

    private fun load(workspace: PcWorkspace) {
        api.workspace = workspace
        // runBlocking returns only after the refresh, so the store holds the workspace before the
        // test's next call.
        runBlocking { store.refreshFresh() }
    }

    @Test
    fun bulkSelectionStopsAtSixtyAndDropsOnBoxChange() {
        // One box of 120 slots, well above 60, with a second box after it to step to.
        val big = PcVaultBox("big", "Big", 0, slotsPerBox = 120)
        load(workspace(
            vaultBoxes = listOf(big, PcVaultBox("b2", "Box 2", 1)),
            vault = (0 until 70).map { entry("e$it", "big", it) },
        ))
        store.showPane(WorkspacePane.CLOUD)
        store.startBulkSelection(WorkspacePane.CLOUD)
        store.extendBulkSelectionToSlot(WorkspacePane.CLOUD, 0)
        // The range from slot 0 to slot 119 covers all 120 slots. Only 70 of them are filled, and
        // the cap stops the selection at 60.
        store.extendBulkSelectionToSlot(WorkspacePane.CLOUD, 119)

        assertEquals(60, store.state.value.bulkSelections().size)

        // Stepping one box forward, to b2, drops the selection rather than carrying it over.
        store.stepCloudBox(1)
        assertNull(store.state.value.bulkSelection)
    }

    @Test
    fun emptySlotsInAVaultBoxSelectNothingFromOtherBoxes() {
        load(workspace(
            vaultBoxes = listOf(PcVaultBox("b1", "Box 1", 0), PcVaultBox("b2", "Box 2", 1)),
            vault = listOf(entry("mine", "b1", 0)) + (0 until 5).map { entry("other$it", "b2", it) },
        ))
        store.showPane(WorkspacePane.CLOUD)
        store.startBulkSelection(WorkspacePane.CLOUD)
        store.extendBulkSelectionToSlot(WorkspacePane.CLOUD, 0)
        store.extendBulkSelectionToSlot(WorkspacePane.CLOUD, 4)

        // The cast throws if any selection is a game one. Only the b1 entry must be picked, not
        // b2's entries at slots 1 to 4.
        assertEquals(setOf("mine"), store.state.value.bulkSelections().map { (it as PokemonSelection.Cloud).entry.id }.toSet())
    }

    /**
     * One ready, non-pending Emerald game with 14 boxes of 30 slots and a single Pokémon; the
     * vault and its boxes default to empty.
     */
    private fun workspace(
        vaultBoxes: List<PcVaultBox> = emptyList(),
        vault: List<PcVaultEntry> = emptyList(),
    ) = PcWorkspace(
        games = listOf(
            PcGame(
                id = "game-1", displayName = "Emerald", gameCode = "E", generation = 3, ready = true,
                pending = false, snapshotHash = hash, boxCount = 14, slotsPerBox = 30,
                pokemon = listOf(mon(0, 0)), blockedSlots = emptyList(),
            ),
        ),
        vault = vault,
        vaultBoxes = vaultBoxes,
    )

    /**
     * Available entries needing no recovery. The Pokémon's slot mirrors the entry's slot, and its
     * box is 0.
     */
    private fun entry(id: String, boxId: String, slot: Int) =
        PcVaultEntry(id, PcVaultState.AVAILABLE, recoveryRequired = false, boxId = boxId, slot = slot, pokemon = mon(0, slot))

    /**
     * Every Pokémon is the same species with zeroed stats; only box and slot vary.
     */
    private fun mon(box: Int, slot: Int): PcPokemon {
        val stats = PcStats(0, 0, 0, 0, 0, 0)
        return PcPokemon(
            box = box, slot = slot, species = 25, form = 0, variantSlug = "pikachu", ownedVariantSlugs = emptyList(),
            speciesName = "Pikachu", nickname = "Pikachu", level = 20, gender = "M", shiny = false, nature = "Hardy",
            ability = "Static", heldItem = 0, moves = emptyList(), ivs = stats, evs = stats, legal = true,
            tradeEvolutions = emptyList(),
        )
    }

    /**
     * inner so that the default value can call the outer workspace() builder.
     */
    private inner class FakePc : PcRepository {
        var workspace = workspace()

        /**
         * Returns whatever was last assigned, so load() decides what each refresh sees.
         */
        override suspend fun loadPcWorkspace() = workspace
        override suspend fun moveInGame(source: PcGameSlot, destination: PcGameSlot) = TODO()
        override suspend fun transferBetweenGames(source: PcGameSlot, destination: PcGameSlot) = TODO()
        override suspend fun depositToPc(source: PcGameSlot, destination: PcVaultSlot?) = TODO()
        override suspend fun withdrawFromPc(vaultPokemonId: String, destination: PcGameSlot) = TODO()
        override suspend fun moveInVault(vaultPokemonId: String, destination: PcVaultSlot) = TODO()
        override suspend fun createVaultBox(name: String) = TODO()
        override suspend fun renameVaultBox(boxId: String, name: String) = TODO()
        override suspend fun deleteVaultBox(boxId: String) = TODO()
        override suspend fun bulkDeposit(sources: List<PcGameSlot>) = TODO()
        override suspend fun cancelPcBatch(expectedBatchId: String?) = TODO()
        override suspend fun bulkRelease(sources: List<PcReleaseSource>) = TODO()
        override suspend fun release(source: PcReleaseSource) = TODO()
        override suspend fun evolve(source: PcGameSlot, moveLearning: List<PcMoveLearning>) = TODO()
        override suspend fun checkEvolution(source: PcGameSlot) = TODO()
        override suspend fun relearn(source: PcGameSlot, moveIds: List<Int>) = TODO()
        override suspend fun checkRelearn(source: PcGameSlot) = TODO()
    }
}
