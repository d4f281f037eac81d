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
