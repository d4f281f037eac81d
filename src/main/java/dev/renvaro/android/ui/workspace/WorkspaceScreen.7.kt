package dev.renvaro.android.ui.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
private fun WorkspaceMenuOverlay(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    workspaceControlsEnabled: Boolean,
    onManageSaves: () -> Unit,
    onBackups: () -> Unit,
    onNationalDex: () -> Unit,
    onEvents: () -> Unit,
    onGuide: () -> Unit,
    onSettings: () -> Unit,
    onSync: () -> Unit,
) {
    val workspace = state.workspace
    val batch = workspace?.pendingBatch
    val validationAction = state.error ?: state.notice
    val firstActionFocus = remember { FocusRequester() }
    val menuListState = rememberLazyListState()
    // Focus order for the arrow keys. CLOSE is added only when nothing else was, so the list is
    // never empty and first() below cannot throw.
    val menuTargets = buildList {
        if (batch != null && workspaceControlsEnabled) {
            add(WorkspaceMenuTarget.SYNC)
            add(WorkspaceMenuTarget.CANCEL_STAGED)
        }
        if (validationAction != null) add(WorkspaceMenuTarget.MESSAGE)
        if (state.presentationActive && workspaceControlsEnabled) add(WorkspaceMenuTarget.SWAP)
        if (workspaceControlsEnabled) {
            add(WorkspaceMenuTarget.REFRESH)
            add(WorkspaceMenuTarget.NATIONAL_DEX)
            add(WorkspaceMenuTarget.EVENTS)
            add(WorkspaceMenuTarget.GUIDE)
            add(WorkspaceMenuTarget.SAVES)
            add(WorkspaceMenuTarget.BACKUPS)
            add(WorkspaceMenuTarget.SETTINGS)
        }
        if (isEmpty()) add(WorkspaceMenuTarget.CLOSE)
    }
    var selectedTarget by remember { mutableStateOf(menuTargets.first()) }
    // Maps each target to its item index in the lazy list so the selection can be scrolled into
    // view. Items that are not targets still take up index slots. With a batch and a message:
    // CLOSE 0, SYNC 1, CANCEL_STAGED 2, MESSAGE 4, then SWAP 6 or REFRESH 6.
    val targetIndices = buildMap {
        var index = 0
        put(WorkspaceMenuTarget.CLOSE, index++)
        if (batch != null) {
            put(WorkspaceMenuTarget.SYNC, index++)
            put(WorkspaceMenuTarget.CANCEL_STAGED, index++)
            index++ // The staged batch adds one more list item.
        }
        if (validationAction != null) {
            put(WorkspaceMenuTarget.MESSAGE, index++)
            index++ // The message takes two list items.
        }
        if (state.presentationActive) {
            put(WorkspaceMenuTarget.SWAP, index++)
        }
        put(WorkspaceMenuTarget.REFRESH, index++)
        put(WorkspaceMenuTarget.NATIONAL_DEX, index++)
        put(WorkspaceMenuTarget.EVENTS, index++)
        put(WorkspaceMenuTarget.GUIDE, index++)
        put(WorkspaceMenuTarget.SAVES, index++)
        put(WorkspaceMenuTarget.BACKUPS, index++)
        put(WorkspaceMenuTarget.SETTINGS, index)
    }
    // Restarts whenever the set of targets changes. If the selected target has gone, the selection
    // moves to the first target. Focus is requested again so key events keep reaching the overlay.
    LaunchedEffect(menuTargets) {
        if (selectedTarget !in menuTargets) {
            selectedTarget = menuTargets.first()
        }
        firstActionFocus.requestFocus()
    }
    // Targets with no index are not scrolled to.
    LaunchedEffect(selectedTarget, targetIndices) {
        targetIndices[selectedTarget]?.let { menuListState.animateScrollToItem(it) }
    }
    BackHandler { store.setChromeMenuOpen(false) }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .focusRequester(firstActionFocus)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    // Arrow keys are always consumed, even when no target matches, so focus cannot
                    // leave the overlay.
                    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight -> {
                        val currentIndex = menuTargets.indexOf(selectedTarget)
                        if (currentIndex < 0) return@onPreviewKeyEvent true
                        val vertical = event.key == Key.DirectionUp || event.key == Key.DirectionDown
                        val candidates = when {
                            // Walks the whole list once in a circle. The last step lands back on
                            // the current target.
                            vertical -> (1..menuTargets.size).map {
                                val offset = if (event.key == Key.DirectionUp) it else -it
                                menuTargets[(currentIndex + offset).mod(menuTargets.size)]
                            }
                            // Right tries later targets first, then earlier ones nearest first.
                            // Left does the reverse.
                            event.key == Key.DirectionRight -> menuTargets.drop(currentIndex + 1) +
                                menuTargets.take(currentIndex).reversed()
                            else -> menuTargets.take(currentIndex).reversed() +
                                menuTargets.drop(currentIndex + 1)
                        }
                        // Only targets whose focusVertical matches the key's axis can take the
                        // selection.
                        candidates.firstOrNull { it.focusVertical == vertical }?.let {
                            selectedTarget = it
                            true
                        } ?: true
                    }
                    Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> when (selectedTarget) {
                        WorkspaceMenuTarget.SYNC -> {
                            onSync()
                            true
                        }

                        WorkspaceMenuTarget.CANCEL_STAGED -> {
                            store.cancelPendingBatch()
                            true
                        }

                        WorkspaceMenuTarget.REFRESH -> {
                            store.refresh()
                            true
                        }

                        WorkspaceMenuTarget.NATIONAL_DEX -> {
                            onNationalDex()
                            true
                        }

                        WorkspaceMenuTarget.EVENTS -> {
                            onEvents()
                            true
                        }

                        WorkspaceMenuTarget.GUIDE -> {
                            onGuide()
                            true
                        }

                        WorkspaceMenuTarget.SAVES -> {
                            onManageSaves()
                            true
                        }

                        WorkspaceMenuTarget.BACKUPS -> {
                            onBackups()
                            true
                        }

                        WorkspaceMenuTarget.SETTINGS -> {
                            onSettings()
                            true
                        }

                        // The message row does nothing on Enter, but the key is still consumed.
                        WorkspaceMenuTarget.MESSAGE -> true
                        WorkspaceMenuTarget.SWAP -> {
                            store.togglePresentationSwap()
                            true
                        }

                        WorkspaceMenuTarget.CLOSE -> {
                            store.setChromeMenuOpen(false)
                            true
                        }
                    }

                    // Key.Back is handled here as a key event. BackHandler above also closes the
                    // menu for the system back action.
                    Key.Back, Key.Escape, Key.Menu -> {
                        store.setChromeMenuOpen(false)
                        true
                    }

                    else -> false
                }
            }
            .focusable(),
    ) {
        // Full-screen scrim. Tapping outside the panel closes the menu. It is declared before the
        // Surface so the panel draws on top of it.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Close My PC menu",
                    onClick = { store.setChromeMenuOpen(false) },
                ),
        )
        // The panel is 90% of the width, capped at 380dp. At 360dp wide that gives 324dp; at 600dp
        // it gives 380dp.
        val panelWidth = minOf(maxWidth * 0.9f, 380.dp)
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .width(panelWidth)
                .align(Alignment.TopStart),
            shape = RoundedCornerShape(topEnd = 20.dp, bottomEnd = 20.dp),
            color = RenvaRoPalette.canvasDeep,
            contentColor = MaterialTheme.colorScheme.onBackground,
            tonalElevation = 8.dp,
            shadowElevation = 12.dp,
        ) {
            workspaceMenuPanel(
                menuListState = menuListState,
                store = store,
                batch = batch,
                onSync = onSync,
                workspaceControlsEnabled = workspaceControlsEnabled,
                validationAction = validationAction,
                state = state,
                onNationalDex = onNationalDex,
                onEvents = onEvents,
                onGuide = onGuide,
                onManageSaves = onManageSaves,
                onBackups = onBackups,
                onSettings = onSettings,
                selectedTarget = selectedTarget,
            )
        }
    }
}
