/*
 * Drives GuideStore directly against FakeGuides, which records each requested game id and can
 * shrink its location list or throw on demand. The store runs on Dispatchers.Unconfined, so each
 * call's load completes before the next line and the assertions need no waiting. The tests pin
 * down per-game location memory, the fallback when a remembered location vanishes, error handling,
 * and which view settings survive a game switch.
 */
package dev.renvaro.android.guide

import dev.renvaro.android.network.GuideEncounter
import dev.renvaro.android.network.GuideGame
import dev.renvaro.android.network.GuideGameSummary
import dev.renvaro.android.network.GuideLocation
import dev.renvaro.android.network.GuideRepository
import dev.renvaro.android.network.GuideResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The guide store's rules, driven through a fake GuideRepository. Unconfined coroutines let each
 * store call finish before the next line.
 */
class GuideStoreTest {
    private val repository = FakeGuides()
    /**
     * Unconfined runs launched coroutines on the calling thread until their first real suspension;
     * FakeGuides never suspends, so every load finishes inside the store call.
     */
    private val store = GuideStore(repository, CoroutineScope(Dispatchers.Unconfined))

    @Test
    fun eachGameRemembersItsSelectedLocation() {
        store.ensureLoaded()
        // The first load asks for no particular game, and FakeGuides answers with "red".
        assertEquals(listOf<String?>(null), repository.requests)
        assertEquals("red-1", store.state.value.selectedLocation?.id)
        store.selectLocation("red-2")

        store.selectGame("gold")
        assertEquals("gold-1", store.state.value.selectedLocation?.id)
        store.selectLocation("gold-3")
        // An id from another game's list is ignored while gold is shown.
        store.selectLocation("red-1")
        assertEquals("gold-3", store.state.value.selectedLocationId)

        store.selectGame("red")
        assertEquals("red-2", store.state.value.selectedLocation?.id)
        store.selectGame("gold")
        assertEquals("gold-3", store.state.value.selectedLocation?.id)
        // Each switch issues a new request, even for a game loaded before; only the location
        // choice is remembered, not the response.
        assertEquals(listOf(null, "gold", "red", "gold"), repository.requests)
    }

    @Test
    fun aRememberedLocationThatNoLongerExistsFallsBackToTheFirst() {
        store.ensureLoaded()
        store.selectLocation("red-3")
        repository.locationCount = 2

        store.refresh()

        // After the refresh, red-3 no longer exists, so the store falls back to the first
        // location, red-1.
        assertEquals("red-1", store.state.value.selectedLocation?.id)
    }

    @Test
    fun aFailedReloadKeepsTheGuideAndShowsTheError() {
        store.ensureLoaded()
        repository.failure = IllegalStateException("Guides are offline.")

        store.refresh()

        // The exception's message becomes error while the last loaded guide stays in state.
        assertEquals("Guides are offline.", store.state.value.error)
        assertEquals("red", store.state.value.game?.id)
        store.clearError()
        assertNull(store.state.value.error)
    }

    @Test
    fun theMissingOnlyFilterAndTheLowerDisplaySurviveAGameSwitch() {
        store.ensureLoaded()
        store.setMissingOnly(true)
        store.showOnLowerDisplay()

        store.selectGame("gold")

        assertTrue(store.state.value.missingOnly)
        assertTrue(store.state.value.lowerDisplayOnly)
        store.hideFromLowerDisplay()
        assertEquals(GuideDisplayMode.CLOSED, store.state.value.displayMode)
    }

    private class FakeGuides : GuideRepository {
        val requests = mutableListOf<String?>()
        var locationCount = 3
        var failure: Exception? = null

        override suspend fun loadGuide(gameId: String?): GuideResponse {
            // Recorded before the failure check, so failed requests also appear in requests.
            requests += gameId
            failure?.let { throw it }
            val id = gameId ?: "red"
            val games = listOf("red", "gold").map { GuideGameSummary(it, it.uppercase(), it, 1, "Kanto", "GB", "classic") }
            // Location ids follow "<game>-<n>" for n from 1 to locationCount, and each location
            // holds one grass encounter numbered n at levels 2 to 4.
            val locations = (1..locationCount).map { n ->
                GuideLocation("$id-$n", "Route $n", "Route", areaCount = 1, encounters = listOf(GuideEncounter(n, listOf("Grass"), minLevel = 2, maxLevel = 4)))
            }
            return GuideResponse(games, GuideGame(id, id.uppercase(), id, 1, "Kanto", "GB", "classic", locations = locations))
        }
    }
}
