/*
 * Drives the National Dex screen end to end under Robolectric. Before each test, the setup signs
 * in through the app, opens the app menu and taps the dex entry. It then waits until the route is
 * the dex, a catalog is loaded and no refresh is running. Each check reads the live store state
 * through the activity's model or the on-screen nodes after a UI action and a wait. StandInRule
 * has the lower rule order, so it wraps the compose rule and is set up before MainActivity
 * launches.
 */
package dev.renvaro.android.dex

import android.content.Context
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import dev.renvaro.android.MainActivity
import dev.renvaro.android.ui.idleUntil
import dev.renvaro.android.ui.signInThroughTheApp
import dev.renvaro.android.network.NationalDexCatalog
import dev.renvaro.android.network.NationalDexRepository
import dev.renvaro.android.network.PokemonDetail
import dev.renvaro.android.network.PokemonDetailRepository
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.ui.dex.NationalDexPresentation
import dev.renvaro.android.ui.dex.NationalDexScreen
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
 * The National Dex through the running app against the stand-in, signed in to its
 * production account (77 species; Pikachu among the PC boxes, Bulbasaur, Mewtwo and a shiny Dratini
 * in the vault, Ivysaur nowhere).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h960dp")
class NationalDexScreenTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * These are getters rather than vals, so each access re-reads the activity's model and the
     * newest state value. Without that, waits would poll a snapshot taken before the action they
     * wait on.
     */
    private val model get() = compose.activity.model
    private val state get() = model.nationalDex.state.value
    /**
     * The entries for the current search and filters, computed from the state by the same function
     * the store tests use.
     */
    private val visible get() = visibleNationalDexEntries(state)

    /**
     * The default wait is one second; steps that hit the network, such as the first catalog load
     * or a detail load, pass 30 seconds.
     */
    private fun waitUntil(timeoutMillis: Long = 1_000, condition: () -> Boolean) = compose.idleUntil(timeoutMillis, condition)

    @Before
    fun openDex() {
        compose.signInThroughTheApp()
        compose.runOnUiThread { model.openAppMenu() }
        // The menu entry is only composed once the menu is open, so the click below would find no
        // node without this wait.
        waitUntil { model.appChrome.value.appMenuOpen }
        // Requiring both the text and a click action picks the tappable menu entry rather than any
        // other node with the same label.
        compose.onNode(hasText("National Pokédex") and hasClickAction()).performClick()
        // All three conditions are needed: the route can change before the catalog arrives, and a
        // catalog can be present while a refresh is still in flight.
        waitUntil(30_000) { model.displayUi.value.route == "pokedex" && state.catalog != null && !state.refreshing }
    }

    @Test
    fun theDexLoadsWithTheOwnedCount() {
        val catalog = state.catalog!!
        assertEquals(77, catalog.speciesCount)
        // The owned count depends on the account's holdings, so only its sign is fixed; the
        // summary text is built from the same value.
        assertTrue(catalog.ownedSpeciesCount > 0)
        compose.onNodeWithText("77 visible · ${catalog.ownedSpeciesCount} species owned").assertExists()
        assertNull(state.error)
    }

    @Test
    fun searchByTouchAndWithTheSearchOverlay() {
        // A leading hash with zero padding still resolves to a single species, matching the
        // store's search normalization.
        compose.onNodeWithText("Search by name or number").performTextInput("#0025")
        waitUntil { visible.map { it.displayName } == listOf("Pikachu") }
        compose.onNodeWithContentDescription("Pikachu").assertExists()

        // The overlay is opened through the store and filled by replacing its text; Done must
        // close it and leave the search applied.
        compose.runOnUiThread { model.nationalDex.openSearch() }
        compose.onNodeWithText("Name, number, type, or biology").performTextReplacement("bulba")
        compose.onNodeWithText("Done").performClick()
        waitUntil { !state.searchOpen }
        assertEquals(listOf("Bulbasaur"), visible.map { it.displayName })
    }

    @Test
    fun filtersNarrowTheListAndAppearanceAndFormsPersist() {
        // Each filter is a tagged control that opens a menu of choices. The wait after each pick
        // confirms the store took it before the next filter narrows the list further.
        compose.onNodeWithTag("national-dex-filter-generation").performClick()
        compose.onNodeWithText("Generation 2").performClick()
        waitUntil { state.generation == 2 }
        assertTrue(visible.isNotEmpty() && visible.all { it.species.generation == 2 })

        compose.onNodeWithTag("national-dex-filter-ownership").performClick()
        compose.onNodeWithText("Owned").performClick()
        waitUntil { state.ownership == DexOwnershipFilter.OWNED }
        assertTrue(visible.all { it.owned })

        compose.onNodeWithTag("national-dex-filter-appearance").performClick()
        compose.onNodeWithText("Shiny").performClick()
        waitUntil { state.appearance == DexAppearanceMode.SHINY }
        compose.onNodeWithTag("national-dex-filter-forms").performClick()
        waitUntil { state.showForms }

        // Appearance is stored as the enum name and the forms toggle as a boolean, under these
        // keys.
        val settings = compose.activity.getSharedPreferences("renvaro-settings", Context.MODE_PRIVATE)
        assertEquals("SHINY", settings.getString("national-dex-appearance", null))
        assertTrue(settings.getBoolean("national-dex-show-forms", false))
    }

    @Test
    fun cardsShowNumberOwnershipAndName() {
        // An owned species' card carries its padded number and a tick with the owned count, while
        // an unowned one shows Missing instead.
        compose.onNodeWithContentDescription("Bulbasaur").assert(hasText("#0001")).assert(hasText("✓ 1"))
        compose.onNodeWithContentDescription("Ivysaur").assert(hasText("#0002")).assert(hasText("Missing"))
    }

    @Test
    fun withTheLowerScreenTheChevronsPageTheWindow() {
        // The page chevrons belong to the two-screen layout, so the presentation is switched on
        // and awaited before they are tapped.
        compose.runOnUiThread { model.workspace.setPresentationActive(true) }
        waitUntil { model.workspace.state.value.presentationActive }
        // 77 entries: a page forward stops at the last row-aligned start, 77 - 60 = 17 → 12.
        compose.onNodeWithContentDescription("Next Pokédex page").performClick()
        waitUntil { state.dexWindowStart == 12 }
        compose.onNodeWithContentDescription("Previous Pokédex page").performClick()
        // Stepping back from 12 clamps to the first row rather than going below zero.
        waitUntil { state.dexWindowStart == 0 }
    }

    // The lower screen's presentation starts where the upper thirty end.
    @Test
    fun theLowerScreenShowsTheEntriesAfterTheUpperThirty() {
        val upperFirst = visible.first().displayName
        val lowerFirst = visible[30].displayName
        // Replacing the activity content with only the presentation composable leaves no upper
        // grid, so any card found must come from the lower screen.
        compose.runOnUiThread { compose.activity.setContent { NationalDexPresentation(model.nationalDex) } }
        compose.onNodeWithContentDescription(lowerFirst).assertExists()
        compose.onNodeWithContentDescription(upperFirst).assertDoesNotExist()
    }

    @Test
    fun aCardOpensTheSpeciesDetailWhoseRelatedFormsOpenTheirOwn() {
        compose.onNodeWithText("Search by name or number").performTextInput("pikachu")
        waitUntil { visible.size == 1 }
        compose.onNodeWithContentDescription("Pikachu").performClick()
        // Tapping the card starts a network detail load, hence the longer wait keyed on the slug
        // of the detail that came back.
        waitUntil(30_000) { state.pokemonDetail?.slug == "pikachu" }
        compose.onNodeWithText("General information").assertExists()

        val details = compose.onNodeWithContentDescription("Pikachu Pokédex details")
        // Related forms lie below the fold of the scrollable details node, so it is scrolled until
        // the Raichu text is composed.
        details.performScrollToNode(hasText("Raichu"))
        compose.onNodeWithText("Raichu").performClick()
        waitUntil(30_000) { state.pokemonDetail?.species?.name == "Raichu" }
        // Opening a related form's details leaves the grid selection on the card that was tapped.
        assertEquals("Pikachu", state.catalog!!.variants.first { it.id == state.selectedVariantId }.displayName)

        compose.onNodeWithContentDescription("Back").performClick()
        // Back clears the details variant, and the controller modal flag must be cleared along
        // with it.
        waitUntil { state.detailsVariantId == null }
        assertFalse(state.controllerModalActive)
    }

    @Test
    fun aDetailResponseForAnotherSpeciesShowsTheError() {
        val catalog = state.catalog!!
        val real = model.nationalDex
        // The stand-in answers for the asked slug, so a repository that asks for the next species
        // stands in for a server that answers for the wrong one.
        val wrong = object : NationalDexRepository, PokemonDetailRepository {
            // The already loaded catalog is returned as is, so only the detail call differs from
            // the app's own repository.
            override suspend fun loadNationalDex(): NationalDexCatalog = catalog
            // Every slug except bulbasaur passes through unchanged, so only that one card triggers
            // the mismatch.
            override suspend fun loadPokemonDetail(slug: String): PokemonDetail =
                (compose.activity.application as dev.renvaro.android.RenvaRoApplication).api.loadPokemonDetail(if (slug == "bulbasaur") "ivysaur" else slug)
        }
        // A separate store keeps the swapped repository away from the model's dex store; the last
        // assertion checks that the model's store was left untouched.
        val store = NationalDexStore(wrong)
        compose.runOnUiThread {
            // The screen is bound to the separate store with a no-op back action, reusing the
            // model's analog scroll source.
            compose.activity.setContent { NationalDexScreen(store = store, controllerAnalogScroll = model.controllerAnalogScroll, onBack = {}) }
        }
        waitUntil { store.state.value.catalog != null }
        compose.onNodeWithContentDescription("Bulbasaur").performClick()
        waitUntil(30_000) { store.state.value.detailsError != null }
        compose.onNodeWithText("The server returned details for a different Pokémon.").assertExists()
        compose.onNodeWithText("Retry").assertExists()
        // The mismatched detail is dropped rather than shown, and Retry is offered in its place.
        assertNull(store.state.value.pokemonDetail)
        assertNull(real.state.value.detailsVariantId)
    }
}
