package dev.renvaro.android.ui.workspace

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.renvaro.android.workspace.WorkspaceStore

// Remote/keyboard handler for the workspace menu: up/down move the selection, center/enter activate it.
internal class WorkspaceKeyHandler(
    private val navigationTargets: List<WorkspaceMenuTarget>,
    private val selectedTarget: MutableState<WorkspaceMenuTarget>,
    private val onSync: () -> Unit,
    private val store: WorkspaceStore,
    private val onNationalDex: () -> Unit,
    private val onEvents: () -> Unit,
    private val onGuide: () -> Unit,
    private val onManageSaves: () -> Unit,
    private val onBackups: () -> Unit,
    private val onSettings: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Every direction key and every activate key returns true, so these events are consumed. Left
     * and right do nothing here but are still consumed.
     */
    override fun invoke(event: KeyEvent): Boolean = when (event.key) {
        // The selection moves only on KeyDown, so auto-repeat while a key is held keeps moving it.
        // The matching KeyUp is consumed without effect.
        Key.DirectionUp -> { if (event.type == KeyEventType.KeyDown) moveSelection(navigationTargets, selectedTarget, -1); true }
        Key.DirectionDown -> { if (event.type == KeyEventType.KeyDown) moveSelection(navigationTargets, selectedTarget, 1); true }
        Key.DirectionLeft, Key.DirectionRight -> true
        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
            // Activation runs on KeyUp, so one press triggers it once even if KeyDown repeats.
            if (event.type == KeyEventType.KeyUp) {
                activate(onSync, store, onNationalDex, onEvents, onGuide, onManageSaves, onBackups, onSettings, selectedTarget.value)
            }
            true
        }
        else -> false
    }
}

// The menu is closed before the action runs (store.closeThen), so the action always starts with
// chromeMenuOpen already false.
private fun activate(
    onSync: () -> Unit,
    store: WorkspaceStore,
    onNationalDex: () -> Unit,
    onEvents: () -> Unit,
    onGuide: () -> Unit,
    onManageSaves: () -> Unit,
    onBackups: () -> Unit,
    onSettings: () -> Unit,
    target: WorkspaceMenuTarget,
) {
    when (target) {
        WorkspaceMenuTarget.SYNC -> store.closeThen(onSync)
        WorkspaceMenuTarget.CANCEL_STAGED -> store.closeThen(store::requestCancelPendingBatch)
        WorkspaceMenuTarget.MESSAGE -> store.closeThen(store::clearNotice)
        WorkspaceMenuTarget.SWAP -> store.closeThen(store::swapPaneOrDisplays)
        WorkspaceMenuTarget.REFRESH -> store.closeThen { store.refresh(false) }
        WorkspaceMenuTarget.NATIONAL_DEX -> store.closeThen(onNationalDex)
        WorkspaceMenuTarget.EVENTS -> store.closeThen(onEvents)
        WorkspaceMenuTarget.GUIDE -> store.closeThen(onGuide)
        WorkspaceMenuTarget.SAVES -> store.closeThen(onManageSaves)
        WorkspaceMenuTarget.BACKUPS -> store.closeThen(onBackups)
        WorkspaceMenuTarget.SETTINGS -> store.closeThen(onSettings)
        // Close has no follow-up action; it only hides the overlay.
        WorkspaceMenuTarget.CLOSE -> store.setChromeMenuOpen(false)
    }
}

// Moves the key focus by the given step, clamped to the first and last targets.
private fun moveSelection(menuTargets: List<WorkspaceMenuTarget>, focusedTarget: MutableState<WorkspaceMenuTarget>, direction: Int) {
    // indexOf gives -1 when focusedTarget is not in the current list. coerceAtLeast(0) then
    // treats it as the first target.
    val currentIndex = menuTargets.indexOf(focusedTarget.value).coerceAtLeast(0)
    // A step past either end stays on the end target: index 3 plus 1 in a four-entry list
    // stays at 3, and index 0 minus 1 stays at 0.
    focusedTarget.value = menuTargets[(currentIndex + direction).coerceIn(menuTargets.indices)]
}
