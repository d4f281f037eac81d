/*
 * Checks EventStore's rules: catalogs load only for ready games, and free-text search is capped
 * and spans many fields. Staging needs confirmation for direct deliveries, refused cases show
 * their messages, and the catalog version is checked after each stage. setUp builds the store with
 * a commit callback that counts its calls and gives FakeEvents a three-event catalog. It then
 * supplies a ready g1 and an unready g2, which loads g1's catalog straight away. FakeEvents logs
 * every load and stage command, so tests can assert what reached the repository.
 */
package dev.renvaro.android.events

import dev.renvaro.android.network.EventCatalog
import dev.renvaro.android.network.EventCatalogGame
import dev.renvaro.android.network.EventDeliveryMethod
import dev.renvaro.android.network.EventDistribution
import dev.renvaro.android.network.EventRepository
import dev.renvaro.android.network.EventReward
import dev.renvaro.android.network.EventRewardKind
import dev.renvaro.android.network.PcBatchKind
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcPendingBatch
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcStats
import dev.renvaro.android.network.StageEventCommand
import dev.renvaro.android.network.StageEventResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/**
 * The events store's rules, driven through a fake EventRepository. Unconfined coroutines let each
 * store call finish before the next line.
 */
class EventStoreTest {
    /**
     * Every ready game and every catalog carry this snapshot hash, and staging sends it back as
     * the expected hash.
     */
    private val hash = "a".repeat(64)
    private val repository = FakeEvents()
    /**
     * Incremented by the store's callback; it stays 0 in the cases where staging is refused or the
     * reply's catalog version differs.
     */
    private var committed = 0
    private lateinit var store: EventStore

    /**
     * wc rewards an item, direct needs confirmation before staging, and locked cannot be staged
     * and carries its own reason.
     */
    private val wonderCard = event("wc", EventDeliveryMethod.WONDER_CARD, rewardKind = EventRewardKind.ITEM)
    private val direct = event("direct", EventDeliveryMethod.DIRECT_POKEMON)
    private val locked = event("locked", EventDeliveryMethod.IN_GAME_GIFT, canStage = false, blockedReason = "Needs the National Dex.")

    @Before
    fun setUp() {
        store = EventStore(repository, CoroutineScope(Dispatchers.Unconfined)) { committed += 1 }
        repository.catalog = catalog(listOf(wonderCard, direct, locked))
        // Only g1 is ready, so setting the workspace loads g1's catalog; g2 has no snapshot hash.
        store.updateWorkspace(listOf(game("g1"), game("g2", ready = false)), null)
    }

    @Test
    fun aReadyGameLoadsItsCatalogAndAnUnreadyOneSaysToSyncFirst() {
        assertEquals(listOf("g1"), repository.loads)
        assertEquals(3, store.state.value.catalog?.events?.size)

        // Choosing an unready game clears the catalog and shows a sync hint without calling the
        // repository.
        store.selectGame("g2")

        assertNull(store.state.value.catalog)
        assertEquals("Sync Game g2 once before browsing its events.", store.state.value.error)
        assertEquals(listOf("g1"), repository.loads)
    }

    @Test
    fun searchIsCappedAt160CharactersAndMatchesEveryListedField() {
        // 200 characters are cut to 160.
        store.updateQuery("x".repeat(200))
        assertEquals(160, store.state.value.query.length)

        val searchable = event(
            "searchable", EventDeliveryMethod.IN_GAME_GIFT,
            speciesName = "Celebi", formName = "Shiny Form", title = "Gift Festival", trainer = "GAMEFREAK",
            heldItemName = "Lum Berry", itemName = "Master Ball", rewards = listOf(EventReward(name = "Rare Candy", quantity = 3)),
            moves = listOf("Leaf Storm"), instructions = listOf("Talk to the delivery man"), cardId = 4242,
            format = "PGF", language = "JPN", originGame = "Pokémon Crystal",
        )
        repository.catalog = catalog(listOf(wonderCard, searchable))
        store.refresh()
        // Each term hits a different field in a different letter case, and a reward matches as its
        // quantity followed by its name.
        listOf(
            "celebi", "SHINY FORM", "festival", "gamefreak", "lum berry", "master ball", "3 rare candy",
            "leaf storm", "delivery man", "4242", "pgf", "jpn", "crystal",
        ).forEach { term ->
            store.updateQuery(term)
            // The term is the assertion message, so a failure names the term that missed.
            assertEquals(term, listOf("searchable"), store.state.value.visibleEvents().map { it.id })
        }
        // A blank query shows every event.
        store.updateQuery("   ")
        assertEquals(2, store.state.value.visibleEvents().size)
    }

    @Test
    fun aStageAnsweredWithAnotherCatalogVersionMarksTheCatalogForRefresh() {
        // The stage reply will report v2 while the loaded catalog is v1.
        repository.resultCatalogVersion = "v2"
        store.selectEvent("wc")

        store.requestStage()

        val state = store.state.value
        // On a version mismatch, the commit callback is not run, and further staging is blocked
        // with a refresh message.
        assertTrue(state.catalogRefreshRequired)
        assertEquals("The event catalog changed while this event was being staged. Refresh Events.", state.error)
        assertEquals(0, committed)
        assertEquals("Refresh this event catalog before staging another event.", state.stageBlockedReason(wonderCard))

        // The second request never reaches the repository.
        store.requestStage()
        assertEquals(1, repository.stages.size)

        repository.catalog = catalog(listOf(wonderCard, direct, locked))
        // Reloading a catalog at v1 clears the flag.
        store.refresh()
        assertFalse(store.state.value.catalogRefreshRequired)
    }

    @Test
    fun aDirectPokemonIsNotStagedWithoutConfirmation() {
        store.selectEvent("direct")

        // The first request only records the pending direct event.
        store.requestStage()
        assertEquals("direct", store.state.value.pendingDirectEventId)
        assertTrue(repository.stages.isEmpty())

        // After cancelling, nothing is pending, so confirming stages nothing.
        store.cancelDirectConfirmation()
        store.confirmDirectGeneration()
        assertTrue(repository.stages.isEmpty())

        store.requestStage()
        store.confirmDirectGeneration()
        // The confirmed stage sends the confirm flag and the game's snapshot hash.
        assertEquals(listOf(true), repository.stages.map { it.confirmDirectGeneration })
        assertEquals(hash, repository.stages.single().expectedHash)
        assertEquals(1, committed)
    }

    @Test
    fun aStagedEventIsMarkedTellsToRunSyncAllAndReloadsTheCatalog() {
        store.selectEvent("wc")

        store.requestStage()

        val state = store.state.value
        assertEquals("Staged. Run Sync All to apply it to the device save.", state.notice)
        assertTrue("g1:wc" in state.stagedEventKeys)
        assertEquals(1, committed)
        // A successful stage reloads g1's catalog, hence two loads, and marks the event under the
        // key gameId:eventId.
        assertEquals(listOf("g1", "g1"), repository.loads)
        assertFalse(state.catalogRefreshRequired)
        assertEquals("This event is already staged for Sync All.", state.stageBlockedReason(wonderCard))
        assertFalse(state.staging)
    }

    @Test
    fun blockedReasonsAreShownInsteadOfStaging() {
        store.selectEvent("locked")
        store.requestStage()
        // The event's own blocked reason becomes the error.
        assertEquals("Needs the National Dex.", store.state.value.error)

        // Without a destination box and slot, a direct event is refused before any confirmation is
        // asked for.
        repository.catalog = catalog(listOf(wonderCard, direct, locked), destination = false)
        store.refresh()
        store.selectEvent("direct")
        store.requestStage()
        assertEquals("No writable empty Box slot is available. Free a slot, sync, and refresh Events.", store.state.value.error)
        assertNull(store.state.value.pendingDirectEventId)

        // A pending checkpoint-restore batch blocks staging for every event.
        store.updateWorkspace(
            listOf(game("g1"), game("g2", ready = false)),
            PcPendingBatch("b1", PcBatchKind.CHECKPOINT_RESTORE, "Restore", createdAt = "2026-01-01T00:00:00Z"),
        )
        store.selectEvent("wc")
        store.requestStage()
        assertEquals("Apply or cancel the staged backup restore before adding an event.", store.state.value.error)
        // None of the three attempts reached the repository.
        assertTrue(repository.stages.isEmpty())
    }

    /**
     * Unready games have a null snapshot hash.
     */
    private fun game(id: String, ready: Boolean = true) = PcGame(
        id = id, displayName = "Game $id", gameCode = "CRYSTAL", generation = 2, ready = ready, pending = false,
        snapshotHash = hash.takeIf { ready }, boxCount = 14, slotsPerBox = 20, pokemon = emptyList(), blockedSlots = emptyList(),
    )

    /**
     * The catalog always names game g1 and version v1, and its destination is box 0, slot 3,
     * unless destination is false.
     */
    private fun catalog(events: List<EventDistribution>, destination: Boolean = true) = EventCatalog(
        game = EventCatalogGame("g1", "Game g1", "CRYSTAL", 2, pending = false),
        snapshotHash = hash,
        catalogVersion = "v1",
        destinationBox = 0.takeIf { destination },
        destinationSlot = 3.takeIf { destination },
        events = events,
    )

    /**
     * Species fields are filled only for species rewards, and other reward kinds default to one
     * reward entry. Direct confirmation follows the delivery method.
     */
    private fun event(
        id: String,
        delivery: EventDeliveryMethod,
        rewardKind: EventRewardKind = EventRewardKind.POKEMON,
        canStage: Boolean = true,
        blockedReason: String? = null,
        speciesName: String = "Mew",
        formName: String? = null,
        title: String = "Event $id",
        trainer: String? = null,
        heldItemName: String? = null,
        itemName: String? = null,
        rewards: List<EventReward> = if (rewardKind == EventRewardKind.POKEMON) emptyList() else listOf(EventReward(name = "Mystery Gift", quantity = 1)),
        moves: List<String> = emptyList(),
        instructions: List<String> = listOf("Open the menu"),
        cardId: Int? = null,
        format: String = "WC",
        language: String? = null,
        originGame: String = "Origin",
    ) = EventDistribution(
        id = id, generation = 2, rewardKind = rewardKind,
        species = 151.takeIf { rewardKind == EventRewardKind.POKEMON }, speciesName = speciesName.takeIf { rewardKind == EventRewardKind.POKEMON },
        form = 0.takeIf { rewardKind == EventRewardKind.POKEMON }, formName = formName,
        distribution = title, originalTrainer = trainer, language = language, originGame = originGame,
        heldItemName = heldItemName, moves = moves, itemName = itemName, rewards = rewards, cardId = cardId,
        format = format, deliveryMethod = delivery, claimInstructions = instructions,
        requiresDirectConfirmation = delivery == EventDeliveryMethod.DIRECT_POKEMON, canStage = canStage, blockedReason = blockedReason,
    )

    /**
     * An inner class, so it can reuse the outer pokemon() builder.
     */
    private inner class FakeEvents : EventRepository {
        lateinit var catalog: EventCatalog
        var resultCatalogVersion = "v1"
        val loads = mutableListOf<String>()
        val stages = mutableListOf<StageEventCommand>()

        // Returns the same catalog for any game id; only the log tells the loads apart.
        override suspend fun loadEventCatalog(gameId: String): EventCatalog {
            loads += gameId
            return catalog
        }

        override suspend fun stageEvent(command: StageEventCommand): StageEventResult {
            stages += command
            // first throws if the command names an event that is not in the current catalog.
            val event = catalog.events.first { it.id == command.eventId }
            val directPokemon = event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON
            // Only direct deliveries get a box, a slot, the next destination and a species record.
            return StageEventResult(
                pendingBatchId = "batch-1",
                message = "Staged.",
                snapshotHash = "b".repeat(64),
                catalogVersion = resultCatalogVersion,
                distributionTitle = event.distribution,
                deliveryMethod = event.deliveryMethod,
                rewardKind = event.rewardKind,
                claimInstructions = event.claimInstructions,
                box = 0.takeIf { directPokemon },
                slot = 3.takeIf { directPokemon },
                nextDestinationBox = 0.takeIf { directPokemon },
                nextDestinationSlot = 4.takeIf { directPokemon },
                pokemon = if (directPokemon) pokemon() else null,
            )
        }
    }

    private fun pokemon(): PcPokemon {
        val stats = PcStats(0, 0, 0, 0, 0, 0)
        return PcPokemon(
            box = 0, slot = 3, species = 151, form = 0, variantSlug = "mew", ownedVariantSlugs = emptyList(),
            speciesName = "Mew", nickname = "Mew", level = 5, gender = "U", shiny = false, nature = "Hardy",
            ability = "Synchronize", heldItem = 0, moves = emptyList(), ivs = stats, evs = stats, legal = true,
            tradeEvolutions = emptyList(),
        )
    }
}
