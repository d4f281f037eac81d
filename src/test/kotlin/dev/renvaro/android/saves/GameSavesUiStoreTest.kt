/*
 * Checks GameSavesUiStore's selection, action-menu and confirmation state for two registrations
 * passed to reconcile. A request for an id the store doesn't hold returns false, while a request
 * for a known save closes the action menu and records what it asks for. Calling reconcile with a
 * shorter list clears the selection, menu and relink request tied to the removed save.
 */
package dev.renvaro.android.saves

import dev.renvaro.android.data.GameRegistration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameSavesUiStoreTest {
    private val fireRed = GameRegistration("g-fr-1", "FIRERED", "FireRed", "content://saves/fr")
    private val crystal = GameRegistration("g-c-1", "CRYSTAL", "Crystal", "content://saves/c")

    @Test
    fun anActionLeavesItsRequestAndClosesTheMenu() {
        val store = GameSavesUiStore().apply { reconcile(listOf(fireRed, crystal)) }

        store.selectGame(crystal.gameSaveId)
        // Returns true because a game was selected first, and the menu opens for that selected
        // save.
        assertTrue(store.openSelectedActionMenu())
        assertEquals(crystal, store.state.value.actionMenuGame)
        assertTrue(store.requestDelete(crystal.gameSaveId))

        assertFalse(store.state.value.actionMenuOpen)
        assertEquals(GameSaveConfirmation(crystal.gameSaveId, GameSaveConfirmationKind.DELETE_REGISTRATION), store.state.value.confirmation)
        assertFalse(store.requestUnlink("unknown"))
    }

    @Test
    fun aSaveThatLeavesTheListDropsItsSelectionMenuAndRequests() {
        val store = GameSavesUiStore().apply { reconcile(listOf(fireRed, crystal)) }
        store.openActionMenu(fireRed.gameSaveId)
        store.requestRelink(fireRed.gameSaveId)
        // Reopened after requestRelink closed it, so both the menu and the relink request point at
        // fireRed when it leaves the list.
        store.openActionMenu(fireRed.gameSaveId)

        store.reconcile(listOf(crystal))

        assertNull(store.state.value.selectedGameId)
        assertNull(store.state.value.actionMenuGameId)
        assertNull(store.state.value.relinkRequestGameId)
        assertEquals(listOf(crystal), store.state.value.games)
    }
}
