/*
 * Checks NationalDexStore's rules without a UI. The rules covered are search normalization, filter
 * validation, persisted appearance and forms settings, the two-screen paging window, failed
 * refreshes, and detail loading with response checks and caching. FakeDex serves as both the
 * catalog repository and the detail repository, and FakePreferences receives the settings, whose
 * fields the tests read back. Tests flip FakeDex's switches between store calls to shape the next
 * load or reply. Most tests call refresh first, because setType ignores input until a catalog is
 * present.
 */
package dev.renvaro.android.dex

import dev.renvaro.android.network.NationalDexCatalog
import dev.renvaro.android.network.NationalDexRepository
import dev.renvaro.android.network.NationalDexSpecies
import dev.renvaro.android.network.NationalDexVariant
import dev.renvaro.android.network.PcWorkspace
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.network.PokemonDetailRepository
import dev.renvaro.android.network.PokemonDetailSpecies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The dex store's rules, driven through fake repositories. Unconfined coroutines let each store
 * call finish before the next line.
 */
class NationalDexStoreTest {
    private val repository = FakeDex()
    private val preferences = FakePreferences()
    /**
     * FakeDex fills both repository arguments, so its detail log and its catalog switches are seen
     * by the same store.
     */
    private val store = NationalDexStore(repository, preferences, repository, CoroutineScope(Dispatchers.Unconfined))

    private val visible get() = visibleNationalDexEntries(store.state.value)

    @Test
    fun searchIgnoresALeadingHashAndKeepsAtMost80Characters() {
        store.refresh()

        // Surrounding spaces and the hash are dropped, so the padded 0025 matches only v25, and
        // the selection moves to the only visible entry.
        store.setSearch("  #0025 ")
        assertEquals(listOf("v25"), visible.map { it.id })
        assertEquals("v25", store.state.value.selectedVariantId)
        // Unpadded, 25 also matches number 125, which the padded form above did not.
        store.setSearch("#25")
        assertEquals(listOf("v25", "v125"), visible.map { it.id })

        // 100 characters are cut to 80. Nothing matches, so the selection is cleared to null.
        store.setSearch("x".repeat(100))
        assertEquals(80, store.state.value.search.length)
        assertTrue(visible.isEmpty())
        assertNull(store.state.value.selectedVariantId)
    }

    @Test
    fun filtersAcceptOnlyGenerationsOneToSevenAndTypesInTheCatalog() {
        store.setType("fire")
        assertNull("no type is accepted before a catalog loads", store.state.value.type)
        store.refresh()

        store.setGeneration(2)
        assertTrue(visible.isNotEmpty() && visible.all { it.species.generation == 2 })
        // 8 is outside one to seven, so the filter is cleared rather than left at 2.
        store.setGeneration(8)
        assertNull(store.state.value.generation)

        // The value is trimmed before it is checked against the types in the catalog. "shadow"
        // occurs in no variant, so it clears the filter.
        store.setType(" fire ")
        assertEquals("fire", store.state.value.type)
        assertTrue(visible.all { "fire" in it.types })
        store.setType("shadow")
        assertNull(store.state.value.type)
    }

    @Test
    fun appearanceWaitsForOwnershipMetadataAndPersistsWithTheFormsToggle() {
        // While ownership metadata is not ready, the shiny mode is refused, and preferences keep
        // the old value too.
        repository.metadataReady = false
        store.refresh()
        store.setAppearance(DexAppearanceMode.SHINY)
        assertEquals(DexAppearanceMode.ALL, store.state.value.appearance)
        assertEquals(DexAppearanceMode.ALL, preferences.appearance)

        repository.metadataReady = true
        store.refresh()
        store.setAppearance(DexAppearanceMode.SHINY)
        store.setOwnership(DexOwnershipFilter.OWNED)
        // Only #7 has a shiny count, so shiny plus owned leaves just v7, and switching to missing
        // must remove it.
        assertEquals(listOf("v7"), visible.map { it.id })
        store.setOwnership(DexOwnershipFilter.MISSING)
        assertFalse(visible.any { it.id == "v7" })
        assertEquals(DexAppearanceMode.SHINY, preferences.appearance)

        // Forms: hidden, a species shows once with its forms' counts summed; shown, every form.
        store.setOwnership(DexOwnershipFilter.ALL)
        store.setAppearance(DexAppearanceMode.ALL)
        // #3 is owned twice in its base form and three times as its mega form, so the collapsed
        // entry reports 2 + 3 = 5.
        store.setSearch("#0003")
        assertEquals(listOf("v3"), visible.map { it.id })
        assertEquals(5, visible.single().ownedCount)
        store.setShowForms(true)
        assertEquals(listOf("v3", "v3-mega"), visible.map { it.id })
        assertTrue(preferences.showForms)

        // A fresh store over the same preferences reads both settings back when it is built,
        // before any refresh.
        val reopened = NationalDexStore(repository, preferences, repository, CoroutineScope(Dispatchers.Unconfined))
        assertTrue(reopened.state.value.showForms)
        assertEquals(DexAppearanceMode.ALL, reopened.state.value.appearance)
    }

    @Test
    fun theDualWindowShowsThirtyAboveAndPagesBySixty() {
        store.refresh()
        // With the window start at 0, the upper screen holds entries 1 to 30 and the lower screen
        // holds 31 to 60.
        val window = dualNationalDexWindow(visible, store.state.value.selectedVariantId, windowStart = store.state.value.dexWindowStart)
        assertEquals((1..30).map { "v$it" }, window.upper.map { it.id })
        assertEquals((31..60).map { "v$it" }, window.lower.map { it.id })

        // Paging carries the selection by the same offset: v8 plus 60 gives v68.
        store.selectVariant("v8")
        store.stepWindowPage(1)
        assertEquals(60, store.state.value.dexWindowStart)
        assertEquals("v68", store.state.value.selectedVariantId)

        // 130 entries: the last page starts at 130 - 60 = 70, aligned down to a row: 66.
        store.stepWindowPage(1)
        assertEquals(66, store.state.value.dexWindowStart)
        store.stepWindowPage(1)
        // Already at the last start, another forward step stays at 66.
        assertEquals(66, store.state.value.dexWindowStart)
        store.stepWindowPage(-1)
        // Backward steps land on page boundaries, 60 and then 0, rather than at 66 - 60.
        assertEquals(60, store.state.value.dexWindowStart)
        store.stepWindowPage(-1)
        assertEquals(0, store.state.value.dexWindowStart)

        // Scrolling the lower grid moves the window to the row of its first visible item.
        store.scrollLowerWindowTo(13)
        assertEquals(12, store.state.value.dexWindowStart)
    }

    @Test
    fun aFailedRefreshKeepsTheCatalogAndReportsTheError() {
        store.refresh()
        // The next catalog load throws, and the catalog from the first load must survive it.
        repository.failure = IllegalStateException("Dex is offline.")

        store.refresh()

        assertEquals("Dex is offline.", store.state.value.error)
        // Counting ids without a dash leaves out the mega form, so 130 shows all base variants
        // from the first load are still there.
        assertEquals(130, store.state.value.catalog?.variants?.count { !it.id.contains('-') })
        assertFalse(store.state.value.loading)
    }

    @Test
    fun aDetailResponseForAnotherSpeciesIsRejectedAndNotCached() {
        store.refresh()
        // Details requested for v25 will come back labelled v26.
        repository.answerWith = "v26"

        store.openDetails("v25")

        // The panel stays open on the requested variant while the wrong detail is dropped.
        assertEquals("v25", store.state.value.detailsVariantId)
        assertNull(store.state.value.pokemonDetail)
        assertEquals("The server returned details for a different Pokémon.", store.state.value.detailsError)

        repository.answerWith = null
        store.retryDetails()
        assertEquals("v25", store.state.value.pokemonDetail?.id)
        assertNull(store.state.value.detailsError)
        store.closeDetails()
        store.openDetails("v25")
        // Two requests for the same slug show two things: the rejected reply was not cached,
        // because retry asked again, and the accepted one was, because reopening asked nothing.
        assertEquals(listOf("mon-25", "mon-25"), repository.detailRequests)
    }

    @Test
    fun relatedDetailsOpenByVariantIdOutsideTheFilteredList() {
        store.refresh()
        store.setGeneration(1)
        store.openDetails("v1")

        // v100 is in generation (100 - 1) / 20 + 1 = 5, outside the generation-1 filter, yet it
        // opens by id, and the grid selection stays on v1.
        store.openRelatedDetails("v100")

        assertEquals("v100", store.state.value.detailsVariantId)
        assertEquals("v100", store.state.value.pokemonDetail?.id)
        assertEquals("v1", store.state.value.selectedVariantId)
    }

    @Test
    fun aChangedWorkspaceDropsTheOpenAndCachedDetails() {
        store.refresh()
        store.setSearch("#0042")
        store.openDetails("v42")
        assertEquals("v42", store.state.value.pokemonDetail?.id)

        // A null workspace drops the open and cached details but keeps the selection, so reopening
        // requests the slug again.
        store.pruneStaleSelection(null)

        assertNull(store.state.value.detailsVariantId)
        assertNull(store.state.value.pokemonDetail)
        assertEquals("v42", store.state.value.selectedVariantId)
        store.openDetails("v42")
        assertEquals(listOf("mon-42", "mon-42"), repository.detailRequests)
    }

    @Test
    fun theOwnershipFilterFollowsAChangedWorkspace() {
        store.refresh()
        store.setOwnership(DexOwnershipFilter.OWNED)
        store.selectVariant("v10")
        assertTrue(visible.any { it.id == "v10" })

        // Releasing #10 makes the next catalog load report it as unowned.
        repository.released += 10
        // After the workspace change, v10 leaves the owned list, and the selection moves to v3,
        // the first owned base entry.
        store.pruneStaleSelection(PcWorkspace(games = emptyList(), vault = emptyList()))

        assertFalse(visible.any { it.id == "v10" })
        assertEquals("v3", store.state.value.selectedVariantId)
    }
}

/**
 * Holds settings in memory. The tests read the fields to see what the store wrote, and a second
 * store reads them back.
 */
private class FakePreferences : NationalDexPreferenceStore {
    var appearance = DexAppearanceMode.ALL
    var showForms = false
    override fun readAppearance() = appearance
    override fun readShowForms() = showForms
    override fun writeAppearance(value: DexAppearanceMode) { appearance = value }
    override fun writeShowForms(value: Boolean) { showForms = value }
}

/**
 * 130 species, one variant each (`v<n>`, slug `mon-<n>`, generation by twenties up to 7); species 3
 * also has a mega form, #7 is the only shiny, and #3, #7 and every fifth one are owned.
 */
private class FakeDex : NationalDexRepository, PokemonDetailRepository {
    /**
     * When false, loaded catalogs report ownership metadata as not ready.
     */
    var metadataReady = true
    /**
     * When set, every catalog load throws it.
     */
    var failure: Throwable? = null
    /**
     * When set, every detail reply uses this id instead of the one derived from the requested
     * slug.
     */
    var answerWith: String? = null
    /**
     * Species numbers to report as unowned on later catalog loads.
     */
    val released = mutableSetOf<Int>()
    /**
     * Every slug passed to loadPokemonDetail, in call order; tests count the entries to detect
     * caching.
     */
    val detailRequests = mutableListOf<String>()

    override suspend fun loadNationalDex(): NationalDexCatalog {
        failure?.let { throw it }
        // A species is owned when its number is a multiple of five, 3 or 7, unless it was
        // released. The mega form appended after the list is always owned, with a count of 3.
        val variants = (1..130).map { n ->
            variant("v$n", "mon-$n", n, owned = (n % 5 == 0 || n == 7 || n == 3) && n !in released, ownedCount = if (n == 3) 2 else 1, shinyCount = if (n == 7) 1 else 0)
        } + variant("v3-mega", "mon-3-mega", 3, owned = true, ownedCount = 3, shinyCount = 0, formName = "Mega", order = 3000)
        // 28 is the 26 multiples of five plus #3 and #7. It is fixed and does not drop when
        // species are released.
        return NationalDexCatalog(speciesCount = 130, ownedSpeciesCount = 28, trackFemaleVariants = false, variants = variants, ownershipMetadataReady = metadataReady)
    }

    override suspend fun loadPokemonDetail(slug: String): PokemonDetail {
        detailRequests += slug
        // The id comes from answerWith when set, otherwise from the slug's number. The reply's
        // slug, name and species are rebuilt from that id, so a wrong answer describes another
        // species entirely.
        val id = answerWith ?: "v" + slug.removePrefix("mon-")
        // The id must have the form v followed by a number, or toInt throws.
        val number = id.removePrefix("v").toInt()
        return PokemonDetail(
            id = id,
            slug = "mon-$number",
            displayName = "Mon $number",
            introducedGeneration = 1,
            spritePath = "https://app-prod.example/sprites/$number.png",
            heightM = 1.0,
            weightKg = 10.0,
            species = PokemonDetailSpecies(id = number, nationalDexNumber = number, slug = "mon-$number", name = "Mon $number", generation = 1),
        )
    }

    /**
     * Multiples of four are fire and every other number is water. The generation is (n - 1) / 20 +
     * 1, so 21 is generation 2 and 121 to 130 are generation 7. ownedCount is zeroed for unowned
     * variants.
     */
    private fun variant(id: String, slug: String, n: Int, owned: Boolean, ownedCount: Int, shinyCount: Int, formName: String? = null, order: Int = n) =
        NationalDexVariant(
            id = id,
            slug = slug,
            displayName = if (formName == null) "Mon $n" else "Mon $n $formName",
            formName = formName,
            formIndex = if (formName == null) 0 else 1,
            displayOrder = order,
            spritePath = "https://app-prod.example/sprites/$n.png",
            types = if (n % 4 == 0) listOf("fire") else listOf("water"),
            temporary = false,
            species = NationalDexSpecies(id = n, nationalDexNumber = n, name = "Mon $n", generation = ((n - 1) / 20 + 1).coerceAtMost(7)),
            owned = owned,
            ownedCount = if (owned) ownedCount else 0,
            shinyCount = shinyCount,
        )
}
