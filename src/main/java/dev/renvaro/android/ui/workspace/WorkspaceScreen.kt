/*
 * Renders the "My PC" workspace in Jetpack Compose: a route collects WorkspaceStore state and
 * hands it to a chrome layer with a top bar, a status strip and a slide-in menu, around pane
 * content for Cloud PC vault boxes and the selected game's boxes. The composables read
 * WorkspaceUiState and forward user actions to WorkspaceStore methods, keeping only transient UI
 * state such as dropdown expansion, menu selection and grid scroll positions. Pokémon slots
 * combine tap, long-press, hover focus and system drag-and-drop, and a custom pointer loop turns
 * horizontal swipes into box steps. Dialogs, the busy overlay and a pointer-consuming scrim block
 * input behind them and announce their state through accessibility live regions.
 */
package dev.renvaro.android.ui.workspace

import android.content.ClipData
import android.content.ClipDescription
import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.TouchApp
import androidx.compose.material.icons.outlined.VideogameAsset
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.mimeTypes
import androidx.compose.ui.draganddrop.toAndroidDragEvent
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.util.fastFirstOrNull
import androidx.compose.ui.window.PopupProperties
import dev.renvaro.android.guide.GuideStore
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.network.PcPokemon
import dev.renvaro.android.network.PcStorageKind
import dev.renvaro.android.network.PcVaultBox
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.RenvaRoTheme
import dev.renvaro.android.ui.theme.renvaRoColors
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.workspace.BulkActionOption
import dev.renvaro.android.workspace.CLOUD_PAGE_SIZE
import dev.renvaro.android.workspace.CarrySource
import dev.renvaro.android.workspace.DropTarget
import dev.renvaro.android.workspace.EvolutionUiState
import dev.renvaro.android.workspace.PendingBatchCancellationReview
import dev.renvaro.android.workspace.PokemonActionMenu
import dev.renvaro.android.workspace.PokemonActionOption
import dev.renvaro.android.workspace.PokemonSelection
import dev.renvaro.android.workspace.VaultBoxEditorMode
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.actionOptions
import dev.renvaro.android.workspace.bulkSelectionKeys
import dev.renvaro.android.workspace.bulkSelections
import dev.renvaro.android.workspace.displayName
import dev.renvaro.android.workspace.focusedSelection
import kotlin.math.abs
import kotlin.math.ceil

/**
 * Entry point for the routed screen. It turns the store's state flow into Compose state, so every
 * new state emission recomposes the chrome, and passes the navigation callbacks through to
 * WorkspaceChrome unchanged.
 */
@Composable
fun WorkspaceRoute(
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
    onBackups: () -> Unit,
    onNationalDex: () -> Unit,
    onEvents: () -> Unit,
    onGuide: () -> Unit,
    onSettings: () -> Unit,
    onSync: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // collectAsState with no initial value reads the flow's current value at once, so the first
    // frame already has a complete WorkspaceUiState.
    val state by store.state.collectAsState()
    // Keyed on the store instance, so refresh runs when the route enters composition and again
    // only if a different store is passed; ordinary recompositions do not trigger it again.
    LaunchedEffect(store) { store.refresh() }
    WorkspaceChrome(
        state = state,
        store = store,
        onManageSaves = onManageSaves,
        onBackups = onBackups,
        onNationalDex = onNationalDex,
        onEvents = onEvents,
        onGuide = onGuide,
        onSettings = onSettings,
        onSync = onSync,
        onOpenMenu = onOpenMenu,
        onOpenHelp = onOpenHelp,
    )
}

/**
 * Entry point for the companion presentation surface, which shows the same workspace together with
 * a pinned guide. The active flag is passed on as the surface's interactive flag, and
 * overviewMessage becomes its status text.
 */
@Composable
fun WorkspacePresentation(
    workspace: WorkspaceStore,
    guide: GuideStore,
    onClosePinnedGuide: () -> Unit,
    active: Boolean,
    overviewMessage: String?,
) {
    // Both flows are kept as State holders rather than unwrapped with by, and the holders
    // themselves are passed to WorkspacePresentationSurfaceLambda.
    val state = workspace.state.collectAsState()
    val guideState = guide.state.collectAsState()
    // Applies the theme here because this content is wrapped in RenvaRoTheme itself rather than
    // relying on an enclosing one.
    RenvaRoTheme {
        // WorkspacePresentationSurfaceLambda returns a composable function, and the trailing ()
        // calls it at once inside the theme.
        WorkspacePresentationSurfaceLambda(
            guide = guide,
            onCloseGuide = onClosePinnedGuide,
            guideState = guideState,
            interactive = active,
            store = workspace,
            status = overviewMessage,
            state = state,
        )()
    }
}

/**
 * ClipData label for drags started by pcDragSource. pcDropTarget checks the plain-text MIME type,
 * the item count and the key text, but never this label.
 */
private const val DRAG_LABEL = "RenvaRo Pokémon"

// Hosts the top bar and the overview-aware content; the top bar is hidden in compact
// landscape while the overview replaces the visible pane.
@Composable
private fun WorkspaceChrome(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
    onBackups: () -> Unit,
    onNationalDex: () -> Unit,
    onEvents: () -> Unit,
    onGuide: () -> Unit,
    onSettings: () -> Unit,
    onSync: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Controls stay enabled only while no load, refresh, mutation, interaction block or action
    // check is running. The top bar and the menu overlay both receive this flag.
    val controlsEnabled = !state.loading && !state.refreshing &&
        !state.mutating && !state.interactionBlocked && !state.actionLoading
    // Back is taken over whenever any transient layer (modal, overview, carry, bulk selection,
    // menu-free busy state) is present, and store.controllerBack decides what to unwind. With none
    // of these active the handler is disabled and back reaches the enclosing navigation.
    BackHandler(enabled = state.modalActive || state.overviewVisible || state.carry != null ||
        state.bulkSelection != null || state.interactionBlocked || state.loading ||
        state.refreshing || state.mutating || state.actionLoading) { store.controllerBack() }
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.renvaRoGradients.background),
    ) {
        // Sizes come from BoxWithConstraints in dp. For example, an 800×400 window is wider than
        // tall with a height of at most 480, so it gets compact chrome; a 1280×800 window does
        // not, unless presentation mode forces it.
        val compact = useCompactLandscapeChrome(
            widthDp = maxWidth.value.toInt(),
            heightDp = maxHeight.value.toInt(),
            presentationActive = state.presentationActive,
        )
        // In presentation mode this display follows its primaryPane; otherwise it follows the pane
        // the user last chose.
        val pane = if (state.presentationActive) state.primaryPane else state.activePane
        val overviewReplacesPane = state.overviewReplacesPane(pane)
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            // The top bar is dropped only when compact chrome and an overview that replaces the
            // pane coincide, which gives the overview the full height.
            if (!compact || !overviewReplacesPane) {
                WorkspaceTopBar(state, store, controlsEnabled, onSync, compact, onOpenMenu, onOpenHelp)
            }
            Box(Modifier.fillMaxSize()) {
                // A second BoxWithConstraints measures the space left after the padding, so the
                // pane content gets constraints that already exclude the top bar and the margins.
                BoxWithConstraints(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = if (compact) 6.dp else 12.dp, vertical = if (compact) 4.dp else 8.dp),
                ) {
                    // WorkspaceBoxContent returns an extension on the box-with-constraints scope,
                    // which is invoked here with this scope as its receiver.
                    WorkspaceBoxContent(
                        state = state,
                        primaryShowsOverview = overviewReplacesPane,
                        store = store,
                        compactLandscapeChrome = compact,
                        onManageSaves = onManageSaves,
                    )(this)
                }
            }
        }
        // Drawn after the column inside the outer box, so the menu overlay sits above both the top
        // bar and the panes.
        if (state.chromeMenuOpen) {
            WorkspaceMenuOverlay(state, store, controlsEnabled, onManageSaves, onBackups, onNationalDex, onEvents, onGuide, onSettings, onSync)
        }
    }
}

// In presentation mode the overview takes over every pane except the one holding the cursor;
// otherwise it takes over the active pane.
fun WorkspaceUiState.overviewReplacesPane(pane: WorkspacePane): Boolean =
    overviewVisible && if (presentationActive) pane != cursor.pane else pane == activePane

// Overview panel for the focused Pokemon, optionally with the action popover on top.
@Composable
internal fun WorkspaceOverviewContent(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    showDetails: Boolean,
    includeActionMenu: Boolean,
    modifier: Modifier = Modifier,
) {
    // With nothing focused, the selection is null, and the panel then receives a null Pokémon, a
    // null location and no open-actions callback.
    val selection = state.focusedSelection()
    // Bound references such as store::closeOverview create a new function object on each
    // evaluation; wrapping them in remember keyed on the store keeps the same instances across
    // recompositions. The open-actions lambda is also keyed on the selection, so a new selection
    // gets a new lambda.
    PokemonOverviewPanel(
        selection?.pokemon,
        selectionLocation(state, selection),
        remember(store) { store::closeOverview },
        selection?.let { selected -> remember(store, selected) { { store.openActions(selected) } } },
        modifier.fillMaxSize(),
        showDetails,
        store.overviewDetailScrollOffset,
        store.overviewMoveScrollOffset,
        remember(store) { store::rememberOverviewDetailScrollOffset },
        remember(store) { store::rememberOverviewMoveScrollOffset },
    ) {
        // The popover is added only when the caller asks for it and the state holds an action
        // menu. Its title and options come from menu.source, the Pokémon the menu was opened for,
        // not from the focused selection.
        if (includeActionMenu) {
            state.actionMenu?.let { menu ->
                PokemonActionPopover(
                    menu.source.pokemon.displayName,
                    state.actionOptions(menu.source),
                    menu.selectedIndex,
                    remember(store) { store::selectActionAt },
                    remember(store) { store::activateActionAt },
                    remember(store) { store::dismissActions },
                )
            }
        }
    }
}

/**
 * Builds the status text first, then the destination bar with its action icons, then an optional
 * full-width status strip below it.
 */
@Composable
fun WorkspaceTopBar(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    onSync: () -> Unit,
    compact: Boolean,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    val workspace = state.workspace
    // A staged batch of changes controls both the extra top-bar buttons and the wording of the
    // status line.
    val pendingBatch = workspace?.pendingBatch
    // Errors take precedence over staged-change and plain notices.
    val statusLine = when {
        // For example, an error "Box full" gives "Action needed · Box full", whether or not a
        // batch is staged.
        state.error != null -> "Action needed" + " \u00b7 " + (state.error)
        pendingBatch != null && state.notice != null -> "Changes ready" + " \u00b7 " + (state.notice)
        // A staged batch with no notice gets a fixed line; with neither a batch nor an error, the
        // plain notice is used, and the strip is hidden when that is null too.
        pendingBatch != null -> "Changes ready for Sync All"
        else -> state.notice
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Cancel and Sync actions are only offered while a batch is staged.
        RenvaRoDestinationBar(
            title = "My PC",
            navigation = AppBarNavigation.MENU,
            onMenuClick = onOpenMenu,
            onHelpClick = onOpenHelp,
        ) {
            // The Cancel button comes before the overview toggle and the Sync button comes after
            // it, so while a batch is staged the bar reads cancel, overview, sync, menu.
            if (pendingBatch != null) {
                WorkspaceCancelStagedButton(
                    state = state,
                    store = store,
                    controlsEnabled = controlsEnabled,
                    compact = compact,
                )
            }
            WorkspaceOverviewButton(state = state, store = store, enabled = controlsEnabled)
            if (pendingBatch != null) {
                WorkspaceSyncButton(state = state, store = store, enabled = controlsEnabled, onClick = onSync)
            }
            // The menu button shows a badge for errors and notices alike; the badge colour tells
            // them apart.
            WorkspaceMenuButton(state = state, store = store, needsAttention = state.error != null || state.notice != null)
        }
        if (statusLine != null) {
            // The strip switches to the error container colours only for errors; notices and
            // staged-batch lines use the secondary container colours.
            val errorContainer = state.error != null
            val statusContainerColor = if (errorContainer) {
                MaterialTheme.colorScheme.errorContainer
            } else {
                MaterialTheme.colorScheme.secondaryContainer
            }
            val statusContentColor = if (errorContainer) {
                MaterialTheme.colorScheme.onErrorContainer
            } else {
                MaterialTheme.colorScheme.onSecondaryContainer
            }
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = statusContainerColor,
                contentColor = statusContentColor,
            ) {
                // Errors are announced assertively and everything else politely.
                WorkspaceStatusLine(
                    message = statusLine,
                    assertive = state.error != null,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
                )
            }
        }
    }
}

/**
 * Offers to discard the staged batch. The tap only calls requestCancelPendingBatch;
 * CancelStagedChangesDialog appears when state.pendingBatchCancellation is set, and only its
 * confirm button calls cancelPendingBatch.
 */
@Composable
private fun WorkspaceCancelStagedButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    controlsEnabled: Boolean,
    compact: Boolean,
) {
    // Narrow screens get an icon button instead of a labelled text button.
    val compactWidth = compact ||
        LocalConfiguration.current.screenWidthDp < 600
    // On top of the general controls flag, cancelling is refused while a modal is open, a Pokémon
    // is being carried or a bulk selection is in progress.
    val cancelEnabled = controlsEnabled && !state.modalActive && state.carry == null && state.bulkSelection == null
    if (compactWidth) {
        IconButton(
            onClick = store::requestCancelPendingBatch,
            modifier = Modifier.testTag("cancel-staged-top-bar"),
            enabled = cancelEnabled,
        ) {
            // An explicit tint takes the place of the content colour that IconButton switches for
            // its disabled state, so the disabled look is rebuilt here with onSurface at 0.38
            // alpha.
            Icon(
                imageVector = Icons.Default.Cancel,
                contentDescription = "Cancel all staged changes",
                tint = if (cancelEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
            )
        }
    } else {
        // The wide form keeps the label text in the error colour and trims the padding so it fits
        // among the icon actions.
        TextButton(
            onClick = store::requestCancelPendingBatch,
            modifier = Modifier.testTag("cancel-staged-top-bar"),
            enabled = cancelEnabled,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { Text("Cancel staged") }
    }
}

/**
 * Toggles the chrome menu. It stays enabled during loads, refreshes and mutations, and is disabled
 * only while a modal is open or an action check is loading.
 */
@Composable
private fun WorkspaceMenuButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    needsAttention: Boolean,
) {
    // The Box lets the attention dot be aligned to the top-end corner on top of the icon button.
    Box {
        IconButton(
            enabled = !state.modalActive && !state.actionLoading,
            onClick = { store.setChromeMenuOpen(!state.chromeMenuOpen) },
            modifier = Modifier.semantics {
                // The attention state is also spoken, since the badge is only a coloured dot.
                stateDescription = if (needsAttention) "Menu, updates need attention" else "Menu"
            },
        ) { Icon(Icons.Default.MoreVert, contentDescription = "Workspace menu") }
        // Error badges use the theme's error colour; notice badges use the palette accent.
        if (needsAttention) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(10.dp),
                shape = CircleShape,
                color = if (state.error != null) {
                    MaterialTheme.colorScheme.error
                } else {
                    RenvaRoPalette.canvasAccent
                },
            ) {}
        }
    }
}

/**
 * A single-line status text that announces its message as a live region. Long messages are cut
 * with an ellipsis on screen, while stateDescription carries the full message to accessibility
 * services.
 */
@Composable
private fun WorkspaceStatusLine(message: String, assertive: Boolean, modifier: Modifier = Modifier) {
    Text(
        text = message,
        modifier = modifier.semantics {
            liveRegion = if (assertive) LiveRegionMode.Assertive else LiveRegionMode.Polite
            stateDescription = message
        },
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun WorkspaceOverviewButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    enabled: Boolean
) {
    // The overview toggle is disabled while nothing is selected, a carry is active or a modal is
    // open, but stays enabled while the overview is already visible so it can always be closed.
    val overviewVisible = state.overviewVisible
    // For example, with the overview closed, a focused Pokémon and no carry or modal, the button
    // is selectable; with the overview open, it is selectable regardless of focus.
    val selectable = overviewVisible ||
        (state.focusedSelection() != null && !(state.carry != null || state.modalActive))
    // The button is still subject to the general controls flag, so while the workspace is busy it
    // is disabled even with the overview open, and back presses go through store.controllerBack
    // instead.
    IconButton(
        onClick = store::toggleOverview,
        enabled = enabled && selectable,
    ) {
        // The accessible label flips with the overlay state.
        Icon(
            imageVector = Icons.Default.Info,
            contentDescription = if (state.overviewVisible) "Close Pok\u00e9mon Overview" else "Open Pok\u00e9mon Overview",
        )
    }
}

/**
 * Starts Sync All for the staged batch. The top bar shows it only while a batch is pending.
 */
@Composable
private fun WorkspaceSyncButton(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // The chrome menu is closed before the sync callback runs, so the overlay does not stay open
    // over whatever the sync opens.
    IconButton(
        onClick = {
            store.setChromeMenuOpen(false)
            onClick()
        },
        modifier = Modifier.semantics {
            // The sync button is a polite live region announcing that changes are ready for Sync All.
            liveRegion = LiveRegionMode.Polite
            stateDescription = "Changes ready for Sync All"
        },
        enabled = enabled,
    ) {
        // The tint reuses the palette's green instead of a separate sync colour.
        Icon(
            imageVector = Icons.Default.CloudUpload,
            contentDescription = "Sync pending changes",
            tint = RenvaRoPalette.green,
        )
    }
}

/**
 * Full-screen, keyboard-driven menu overlay. It builds the list of reachable targets from the
 * current state, keeps one target selected, scrolls the list to it and lets Enter, the D-pad and
 * Back drive it, while taps on the dimmed area outside the panel close it.
 */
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
    // An error takes the place of a notice in the menu's message entry.
    val message = state.error ?: state.notice
    // Requests focus for the overlay's own focusable box, so key events arrive at its
    // onPreviewKeyEvent handler.
    val firstActionFocus = remember { FocusRequester() }
    val menuListState = rememberLazyListState()
    // The order of this list is the navigation order. For example, with a batch, enabled controls,
    // a message and no presentation mode it is SYNC, CANCEL_STAGED, MESSAGE, REFRESH,
    // NATIONAL_DEX, EVENTS, GUIDE, SAVES, BACKUPS, SETTINGS. With controls disabled and no
    // message, nothing is added until CLOSE.
    val menuTargets = buildList {
        if (batch != null && workspaceControlsEnabled) {
            add(WorkspaceMenuTarget.SYNC)
            add(WorkspaceMenuTarget.CANCEL_STAGED)
        }
        if (message != null) add(WorkspaceMenuTarget.MESSAGE)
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
        // CLOSE is added only to an otherwise empty list, which keeps the list non-empty and makes
        // the first() calls below safe.
        if (isEmpty()) add(WorkspaceMenuTarget.CLOSE)
    }
    // Remembered without a key, so the initial choice survives recompositions; the effect below
    // moves it back to the first target if the list changes and drops it.
    val selectedTargetState = remember { mutableStateOf(menuTargets.first()) }
    var selectedTarget by selectedTargetState
    // Maps each target to its row index in the menu's lazy list, counting rows whether or not that
    // target is navigable. For example, with a batch, a message and presentation mode: CLOSE 0,
    // SYNC 1, CANCEL_STAGED 2, MESSAGE 4, SWAP 6, REFRESH 7, NATIONAL_DEX 8, EVENTS 9, GUIDE 10,
    // SAVES 11, BACKUPS 12, SETTINGS 13.
    val targetIndices = buildMap {
        var index = 0
        put(WorkspaceMenuTarget.CLOSE, index++)
        if (batch != null) {
            put(WorkspaceMenuTarget.SYNC, index++)
            put(WorkspaceMenuTarget.CANCEL_STAGED, index++)
            index++ // The staged batch adds one more list item.
        }
        if (message != null) {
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
    // Runs at first composition and whenever the target list changes, such as when controls become
    // enabled after a load. A selection that has left the list falls back to the first target, and
    // focus is requested again so keys keep reaching the overlay.
    LaunchedEffect(menuTargets) {
        if (selectedTarget !in menuTargets) {
            selectedTarget = menuTargets.first()
        }
        firstActionFocus.requestFocus()
    }
    // Scrolls the selected target's row into view whenever the selection or the row layout
    // changes; a target without an index entry is not scrolled to.
    LaunchedEffect(selectedTarget, targetIndices) {
        targetIndices[selectedTarget]?.let { menuListState.animateScrollToItem(it) }
    }
    // This handler is registered after the chrome's handler, so while the overlay is composed,
    // back closes the menu before reaching store.controllerBack.
    BackHandler { store.setChromeMenuOpen(false) }
    // The key handler receives the selection State holder itself, so it reads the current
    // selection at the moment a key arrives.
    val keyHandler = WorkspaceKeyHandler(menuTargets, selectedTargetState, onSync, store, onNationalDex, onEvents, onGuide, onManageSaves, onBackups, onSettings)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .focusRequester(firstActionFocus)
            .onPreviewKeyEvent { event ->
                // Enter and the D-pad centre run the selected entry through WorkspaceKeyHandler.
                if (event.key == Key.Enter || event.key == Key.NumPadEnter || event.key == Key.DirectionCenter) return@onPreviewKeyEvent keyHandler(event)
                // Arrows and Back act on key-down only; the matching key-up events are not
                // consumed here.
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (event.key) {
                    Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight -> {
                        // A selection missing from the list consumes the arrow without moving,
                        // until the effect above resets it.
                        val currentIndex = menuTargets.indexOf(selectedTarget)
                        if (currentIndex < 0) return@onPreviewKeyEvent true
                        val vertical = event.key == Key.DirectionUp || event.key == Key.DirectionDown
                        // Vertical keys walk the whole list with wrap-around: with ten targets at
                        // index 0, Up tries 9, 8, … 0. Right tries the later entries and then the
                        // earlier ones nearest first, and Left does the reverse, without wrapping.
                        val candidates = when {
                            vertical -> (1..menuTargets.size).map {
                                val offset = if (event.key == Key.DirectionDown) it else -it
                                menuTargets[(currentIndex + offset).mod(menuTargets.size)]
                            }
                            event.key == Key.DirectionRight -> menuTargets.drop(currentIndex + 1) +
                                menuTargets.take(currentIndex).reversed()
                            else -> menuTargets.take(currentIndex).reversed() +
                                menuTargets.drop(currentIndex + 1)
                        }
                        // Only targets on the same axis as the key are eligible, so Up and Down
                        // skip horizontal targets and Left and Right skip vertical ones. If none
                        // match, the selection stays put and the arrow is still consumed.
                        candidates.firstOrNull { it.focusVertical == vertical }?.let {
                            selectedTarget = it
                            true
                        } ?: true
                    }
                    // Back, Escape and the Menu key close the overlay on key-down and consume the
                    // event.
                    Key.Back, Key.Escape, Key.Menu -> {
                        store.setChromeMenuOpen(false)
                        true
                    }

                    else -> false
                }
            }
            .focusable(),
    ) {
        // A full-size clickable layer behind the panel closes the menu when tapped; the panel
        // Surface drawn after it covers it on the left.
        Box(
            Modifier
                .fillMaxSize()
                .clickable(
                    role = Role.Button,
                    onClickLabel = "Close My PC menu",
                    onClick = { store.setChromeMenuOpen(false) },
                ),
        )
        // The panel takes 90% of the width, capped at 380dp. For example, a 360dp-wide screen
        // gives 324dp, and an 800dp-wide screen gives 380dp.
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
            // The list content is an object built from these values; its Content() composable
            // draws the rows and reads the shared selection State.
            WorkspaceMenuListContent(
                menuListState = menuListState,
                store = store,
                pendingBatch = batch,
                onSync = onSync,
                controlsEnabled = workspaceControlsEnabled,
                message = message,
                state = state,
                onNationalDex = onNationalDex,
                onEvents = onEvents,
                onGuide = onGuide,
                onManageSaves = onManageSaves,
                onBackups = onBackups,
                onSettings = onSettings,
                selectedTarget = selectedTargetState,
            ).Content()
        }
    }
}

// The single-pane workspace layout and its touch hint.

@Composable
fun SinglePaneWorkspace(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: () -> Unit,
) {
    // A tab row for the two panes, the touch hint, an optional carry banner and then the active
    // pane, which fills the remaining height.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both choices have weight 1, so they split the row evenly; each tap asks the store to
            // show its pane rather than switching locally.
            PaneChoice(
                text = "Cloud PC",
                icon = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                selected = state.activePane == WorkspacePane.CLOUD,
                onClick = { store.showPane(WorkspacePane.CLOUD) },
                modifier = Modifier.weight(1f),
            )
            PaneChoice(
                text = "Game boxes",
                icon = { Icon(Icons.Outlined.VideogameAsset, contentDescription = null) },
                selected = state.activePane == WorkspacePane.GAME,
                onClick = { store.showPane(WorkspacePane.GAME) },
                modifier = Modifier.weight(1f),
            )
        }
        WorkspaceTouchHint()
        // The carry banner appears only while a Pokémon is being carried; its Swap button calls
        // swapPaneOrDisplays and its close button calls clearCarry.
        state.carry?.let { carry ->
            CarryPortal(carry, store::swapPaneOrDisplays, store::clearCarry)
        }

        // Animates between panes keyed on activePane. Switching to CLOUD gives a sign of 1, so the
        // new pane enters from half a width to the right and the old one leaves half a width to
        // the left; switching to GAME mirrors this. SizeTransform with clip keeps the sliding
        // panes inside the bounds.
        AnimatedContent(
            targetState = state.activePane,
            modifier = Modifier.weight(1f),
            transitionSpec = {
                // Cloud slides in from one side, games from the other
                val sign = if (targetState == WorkspacePane.CLOUD) 1 else -1
                (slideInHorizontally { width -> sign * width / 2 } + fadeIn()) togetherWith
                    (slideOutHorizontally { width -> -sign * width / 2 } + fadeOut()) using
                    SizeTransform(clip = true)
            },
            label = "Cloud and game pane swap",
        ) { pane ->
            WorkspacePaneContent(pane, state, store, onManageSaves, Modifier.fillMaxSize())
        }
    }
}

@Composable
private fun WorkspaceTouchHint() {
    // A static instruction banner using the cloud container colours at 0.7 alpha.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.renvaRoColors.cloudContainer.copy(alpha = 0.7f),
        contentColor = MaterialTheme.renvaRoColors.onCloudContainer,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.TouchApp, contentDescription = null, modifier = Modifier.size(20.dp))
            Text(
                "Tap the quick take or place button on a file card to move it to this screen.",
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * One tab of the pane switcher. Both variants share the same semantics, which expose the Tab role,
 * the selected flag and a spoken state, and a 48dp minimum height. The selected tab uses a filled
 * tonal button and the other an outlined button with palette colours.
 */
@Composable
private fun PaneChoice(
    text: String,
    icon: @Composable () -> Unit,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionModifier = modifier
        .heightIn(min = 48.dp)
        .semantics {
            this.selected = selected
            role = Role.Tab
            stateDescription = if (selected) "Selected" else "Not selected"
        }
    if (selected) {
        FilledTonalButton(
            onClick = onClick,
            modifier = interactionModifier,
        ) {
            icon()
            Spacer(Modifier.width(8.dp))
            Text(text)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = interactionModifier,
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = RenvaRoPalette.panel,
                contentColor = RenvaRoPalette.text,
            ),
            border = BorderStroke(1.dp, RenvaRoPalette.line),
        ) {
            icon()
            Spacer(Modifier.width(8.dp))
            Text(text)
        }
    }
}

/**
 * Wraps a pane in a glass-style surface. fitEntireBox is passed down to the grid sizing, and a
 * null onManageSaves makes the game pane show its game cycler and setup text instead of the
 * manage-games actions.
 */
@Composable
internal fun WorkspacePaneContent(
    pane: WorkspacePane,
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: (() -> Unit)?,
    modifier: Modifier = Modifier,
    fitEntireBox: Boolean = false,
) {
    Surface(
        modifier = modifier,
        color = MaterialTheme.renvaRoColors.glassSurface,
        shape = MaterialTheme.shapes.large,
        tonalElevation = 4.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.renvaRoColors.glassBorder),
    ) {
        WorkspacePaneBody(
            pane = pane,
            state = state,
            store = store,
            onManageSaves = onManageSaves,
            fitEntireBox = fitEntireBox,
        )
    }
}

@Composable
private fun WorkspacePaneBody(
    pane: WorkspacePane,
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onManageSaves: (() -> Unit)?,
    fitEntireBox: Boolean = false,
) {
    // The when covers both WorkspacePane values; only the game pane takes the manage-saves
    // callback.
    when (pane) {
        WorkspacePane.GAME -> GamePane(state, store, onManageSaves, fitEntireBox)
        WorkspacePane.CLOUD -> CloudPane(state, store, fitEntireBox)
    }
}

// Cloud selections are named after their vault box, game selections after the game and 1-based box number.
private fun selectionLocation(state: WorkspaceUiState, selection: PokemonSelection?): String? =
    when (selection) {
        is PokemonSelection.Cloud -> state.orderedVaultBoxes
            .firstOrNull { box -> box.id == selection.entry.boxId }
            ?.name
            ?: "Cloud PC"
        is PokemonSelection.Game -> "${selection.gameName} · Box ${selection.source.box + 1}"
        // With no selection there is no location line, which the overview panel receives as null.
        null -> null
    }

/**
 * The bulk selection button group for one pane. While this pane owns the bulk selection it shows
 * the selection count, which opens bulk actions, and a cancel button; otherwise it shows a start
 * button.
 */
@Composable
private fun BulkSelectionControls(state: WorkspaceUiState, store: WorkspaceStore, pane: WorkspacePane) {
    // The bulk selection belongs to one pane at a time. The other pane shows its start button,
    // disabled because a bulk selection already exists.
    val activeBulk = state.bulkSelection?.pane == pane
    val bulkCount = if (activeBulk) state.bulkSelections().size else 0
    Row(
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (activeBulk) {
            FilledTonalButton(
                onClick = store::openBulkActions,
                // Actions can only be opened when something is selected and no action is already chosen
                enabled = bulkCount > 0 && state.bulkSelection?.selectedActionIndex == null,
                modifier = Modifier
                    .heightIn(min = 36.dp)
                    .testTag("bulk-actions-$pane"),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
            ) {
                Icon(Icons.Default.CheckCircle, null, Modifier.size(17.dp))
                Spacer(Modifier.width(4.dp))
                // For example, one selection reads "1 selected" and four read "4 selected".
                Text(if (bulkCount == 1) "1 selected" else "$bulkCount selected", maxLines = 1)
            }
            IconButton(
                onClick = store::clearBulkSelection,
                modifier = Modifier.testTag("bulk-cancel-$pane")
            ) { WorkspaceButtonIcon(WorkspaceButtonSymbol.Cancel) }
        } else {
            // A new bulk selection can start only when none exists, no modal is open, nothing is
            // carried and interaction is not blocked.
            IconButton(
                onClick = { store.startBulkSelection(pane) },
                enabled = state.bulkSelection == null &&
                    !state.modalActive &&
                    state.carry == null &&
                    !state.interactionBlocked,
                modifier = Modifier.testTag("bulk-start-$pane")
            ) { WorkspaceButtonIcon(WorkspaceButtonSymbol.Start) }
        }
    }
}

/**
 * Shows one Cloud PC box as a six-column slot grid. With vault boxes it pages through
 * orderedVaultBoxes; without a selected box it falls back to a read-only layout that slices the
 * flat vault list into pages of CLOUD_PAGE_SIZE. Paging, scrolling and box actions all go through
 * the store.
 */
@Composable
fun CloudPane(state: WorkspaceUiState, store: WorkspaceStore, fitEntireBox: Boolean) {
    val workspace = state.workspace
    val vault = workspace?.vault.orEmpty()
    val orderedBoxes = state.orderedVaultBoxes
    val activeBox = state.selectedVaultBox
    // The box count is the number of ordered boxes when any exist; otherwise it is the number of
    // pages. The vault size is raised to at least 1, so an empty vault still counts as one page.
    val boxCount = if (orderedBoxes.isNotEmpty()) {
        orderedBoxes.size
    } else {
        ceil(vault.size.coerceAtLeast(1) / CLOUD_PAGE_SIZE.toDouble()).toInt()
    }
    // With a selected box, the page is its position in orderedBoxes, and an id that is not found
    // maps to page 0. Without one, the cursor's cloudPage is clamped into 0..boxCount-1.
    val page = activeBox?.let { box -> orderedBoxes.indexOfFirst { it.id == box.id }.coerceAtLeast(0) }
        ?: state.cursor.cloudPage.coerceIn(0, boxCount - 1)
    val slotCount = activeBox?.slotsPerBox ?: CLOUD_PAGE_SIZE
    // Recomputed when the vault list, the box id or the page changes. In box mode every entry of
    // the box must carry a slot, since requireNotNull throws on a null one, and associateBy keeps
    // the last entry when two share a slot. In the fallback layout the keys are 0-based positions
    // within the page.
    val entriesBySlot = remember(vault, activeBox?.id, page) {
        if (activeBox != null) {
            vault
                .filter { it.boxId == activeBox.id }
                .associateBy { requireNotNull(it.slot) }
        } else {
            // Without boxes the vault is shown in fixed pages of 30 entries.
            vault.drop(page * CLOUD_PAGE_SIZE).take(CLOUD_PAGE_SIZE).mapIndexed { index, entry -> index to entry }.toMap()
        }
    }
    // The number of occupied slots on this box or page, used for the fill count and for the delete
    // rule.
    val storedCount = entriesBySlot.size
    val bulkSelections = state.bulkSelections()
    val bulkKeys = state.bulkSelectionKeys()
    val bulkActive = state.bulkSelection?.pane == WorkspacePane.CLOUD
    // The focused selection is used only when it is a cloud selection that is also in the bulk
    // set; otherwise the last bulk selection's key is used, and with no bulk selections the value
    // is null.
    val focusKey = state.focusedSelection()
        ?.takeIf { it.pane == WorkspacePane.CLOUD && it.key in bulkKeys }
        ?.key
        ?: bulkSelections.lastOrNull()?.key
    val gridState = rememberLazyGridState()
    // Keyed on the box id, so moving to another box closes any open box menu.
    var menuOpen by remember(activeBox?.id) { mutableStateOf(false) }

    // Scrolls the grid to the cursor's slot whenever the cursor is in the cloud pane and its pane,
    // box, page or slot changes; cursor moves in the game pane leave this grid alone.
    LaunchedEffect(state.cursor.pane, activeBox?.id, page, state.cursor.cloudSlot) {
        if (state.cursor.pane == WorkspacePane.CLOUD) {
            gridState.animateScrollToItem(state.cursor.cloudSlot)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .testTag("cloud-box-pane")
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(34.dp),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.renvaRoColors.cloudContainer,
            ) {
                Icon(
                    imageVector = Icons.Default.Laptop,
                    contentDescription = null,
                    modifier = Modifier.padding(7.dp),
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = activeBox?.name ?: "Cloud PC",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.testTag("cloud-box-name"),
                )
                // For example, 12 Pokémon in a 30-slot box at page index 1 of 4 gives "12 / 30 ·
                // Cloud PC box 2 / 4".
                Text(
                    text = if (activeBox != null) {
                        "$storedCount / ${activeBox.slotsPerBox} · Cloud PC box ${page + 1} / $boxCount"
                    } else {
                        "Legacy read-only layout · Page ${page + 1} / $boxCount"
                    },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            BulkSelectionControls(
                state = state,
                store = store,
                pane = WorkspacePane.CLOUD,
            )
            // Box paging and the box menu are hidden during a bulk selection, leaving only the
            // bulk controls in the header.
            if (state.bulkSelection == null) {
                IconButton(
                    onClick = { store.stepCloudBox(-1) },
                    enabled = boxCount > 1,
                ) { Icon(Icons.Default.KeyboardArrowLeft, "Previous Cloud PC box") }
                IconButton(
                    onClick = { store.stepCloudBox(1) },
                    enabled = boxCount > 1,
                ) { Icon(Icons.Default.KeyboardArrowRight, "Next Cloud PC box") }
                Box {
                    // The box menu needs a selected box and unblocked interaction, so the fallback
                    // page layout never opens it.
                    IconButton(
                        onClick = { menuOpen = true },
                        modifier = Modifier.testTag("cloud-box-menu"),
                        enabled = activeBox != null && !state.interactionBlocked,
                    ) { Icon(Icons.Default.MoreVert, contentDescription = "Cloud PC box actions") }
                    DropdownMenu(
                        expanded = menuOpen,
                        onDismissRequest = { menuOpen = false },
                    ) {
                        DropdownMenuItem(
                            text = { Text("Create box") },
                            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                            onClick = {
                                menuOpen = false
                                store.openCreateVaultBox()
                            },
                        )
                        // The label wording depends on whether the box has reserved slots; either
                        // way the item opens the rename editor through the store.
                        DropdownMenuItem(
                            text = { Text(if (activeBox?.reservedSlots?.isNotEmpty() == true) "Unlock and rename" else "Rename or resize") },
                            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            onClick = {
                                menuOpen = false
                                store.openRenameVaultBox()
                            },
                        )
                        // Deleting requires a selected box, at least two boxes in total, no stored
                        // Pokémon and no reserved slots, so the last remaining box is never
                        // offered for deletion.
                        DropdownMenuItem(
                            text = { Text(if (activeBox?.reservedSlots?.isNotEmpty() == true) "Unlock and delete" else "Delete empty box") },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                            enabled = activeBox != null &&
                                orderedBoxes.size > 1 &&
                                storedCount == 0 &&
                                activeBox.reservedSlots.isEmpty(),
                            onClick = {
                                menuOpen = false
                                store.requestDeleteVaultBox()
                            },
                        )
                    }
                }
            }
        }
        // Swiping pages the boxes only with more than one box and with no bulk selection, action
        // menu, blocking dialog or busy state. A change of the carried key restarts the gesture
        // detector.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("cloud-box-swipe")
                .horizontalBoxSwipe(
                    enabled = boxCount > 1 &&
                            state.bulkSelection == null &&
                            state.actionMenu == null &&
                            !state.blockingDialogActive &&
                            !state.loading &&
                            !state.refreshing &&
                            !state.mutating &&
                            !state.interactionBlocked &&
                            !state.actionLoading,
                    gestureResetKey = state.carry?.key,
                    onPrevious = remember(store) { { store.stepCloudBox(-1) } },
                    onNext = remember(store) { { store.stepCloudBox(1) } },
                ),
        ) {
            // The grid width is computed for six columns; with fitEntireBox it shrinks so that
            // every row of square tiles fits in the height.
            val gridWidth = fittedGridWidth(maxWidth, maxHeight, 6, slotCount, fitEntireBox)
            // Scrolling by hand is off when the whole box is fitted or while an action menu or a
            // chosen bulk action is open, so drags there don't shift the slots under a popover.
            LazyVerticalGrid(
                columns = GridCells.Fixed(6),
                state = gridState,
                modifier = Modifier
                    .width(gridWidth)
                    .fillMaxHeight()
                    .align(Alignment.TopCenter),
                userScrollEnabled = !fitEntireBox &&
                    state.actionMenu == null &&
                    state.bulkSelection?.selectedActionIndex == null,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Item keys include the box id, or the page for the fallback layout, so slot state
                // is not carried over when the grid switches to another box. CloudPaneSlotContent
                // returns the content lambda for each slot index.
                items(
                    count = slotCount,
                    key = { index -> "cloud-${activeBox?.id ?: "legacy-$page"}-$index" },
                    itemContent = CloudPaneSlotContent(entriesBySlot, activeBox, state, page, store, bulkActive, bulkKeys, bulkSelections, focusKey),
                )
            }
        }
    }
}

// Lays out the selected game: its header, bulk controls, box navigation, and the grid of box slots.
@Composable
private fun GamePane(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    onAction: (() -> Unit)?,
    fitEntireBox: Boolean,
) {
    // Shows the selected game's current box as a slot grid. It handles a missing game and a game
    // that is not ready before building the grid, and paging, scrolling and slot actions go
    // through the store.
    val workspace = state.workspace
    val games = workspace?.games.orEmpty()
    val game = state.selectedGame
    // Returns before any remember or effect calls when there are no games or none is selected,
    // leaving only the empty state.
    if (games.isEmpty() || game == null) {
        EmptyGameState(onOpenGames = onAction)
        return
    }
    val gameGridState = rememberLazyGridState()

    val selectedSelections = state.bulkSelections()
    val selectedKeys = state.bulkSelectionKeys()
    val bulkActive = state.bulkSelection?.pane == WorkspacePane.GAME
    // The focused selection counts only when it belongs to the game pane and is part of the bulk
    // selection; otherwise the last bulk selection stands in for it.
    val focused = state.focusedSelection()?.takeIf { it.pane == WorkspacePane.GAME && it.key in selectedKeys }

    val effectiveFocused = focused?.key ?: selectedSelections.lastOrNull()?.key

    // Scroll grid to cursor position when cursor moves or box changes
    LaunchedEffect(state.cursor.pane, state.selectedBox, state.cursor.gameSlot) {
        if (state.cursor.pane == WorkspacePane.GAME) {
            gameGridState.animateScrollToItem(state.cursor.gameSlot)
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Header: game name
        GameHeader(
            game,
            games,
            state.linkedGameIds,
            store::selectGame,
            onAction == null,
        )

        // A game without a usable cloud snapshot shows the unavailable message in place of the box
        // controls and grid.
        if (!game.ready) {
            UnavailableGame(game, onAction)
        } else {
            // Box navigation: < Box X >
            Row(verticalAlignment = Alignment.CenterVertically) {
                BulkSelectionControls(state, store, WorkspacePane.GAME)
                // The previous and next arrows are hidden during a bulk selection and disabled for
                // a game with a single box.
                if (state.bulkSelection == null) IconButton(onClick = remember(store) { { store.stepBox(-1) } }, enabled = game.boxCount > 1) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, "Previous")
                }
                Column(
                    Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // selectedBox is 0-based, so index 0 is shown as "Box 1".
                    Text("Box ${state.selectedBox + 1}", style = MaterialTheme.typography.titleMedium)
                    // Counts only Pokémon stored in boxes, meaning a null storageKind or BOX, in
                    // the selected box; any other storage kind is left out of the fill count.
                    val boxedCount = game.pokemon.count { (it.storageKind == null || it.storageKind == PcStorageKind.BOX) && it.box == state.selectedBox }
                    Text("$boxedCount / ${game.slotsPerBox}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                if (state.bulkSelection == null) IconButton(onClick = remember(store) { { store.stepBox(1) } }, enabled = game.boxCount > 1) {
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Next")
                }
            }

            // Uses the same box-storage filter as the count, keyed by slot; when two Pokémon share
            // a slot, associateBy keeps the last one.
            val pokemonByPosition = remember(game.pokemon, state.selectedBox) {
                game.pokemon
                    .filter {
                        (it.storageKind == null || it.storageKind == PcStorageKind.BOX) && it.box == state.selectedBox
                    }
                    .associateBy { it.slot }
            }
            // Blocked slots of the selected box, keyed by slot, so each grid cell can look up its
            // own block.
            val blockedByPosition = remember(game.blockedSlots, state.selectedBox) {
                game.blockedSlots
                    .filter { it.box == state.selectedBox }
                    .associateBy { it.slot }
            }
            // Uses the same swipe conditions as the cloud pane, with the game's box count in place
            // of the cloud box count.
            val horizontalSwipeEnabled =
                game.boxCount > 1 && state.bulkSelection == null && state.actionMenu == null && !state.blockingDialogActive && !state.loading && !state.refreshing && !state.mutating && !state.interactionBlocked && !state.actionLoading
            // Remembered per store so the swipe modifier's pointerInput keys stay the same across
            // recompositions, and the gesture is not restarted on every frame.
            val previousBox = remember(store) { { store.stepBox(-1) } }
            val nextBox = remember(store) { { store.stepBox(1) } }
            BoxWithConstraints(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .horizontalBoxSwipe(
                        enabled = horizontalSwipeEnabled,
                        gestureResetKey = state.carry?.key,
                        onPrevious = previousBox,
                        onNext = nextBox,
                    ),
            ) {
                // Boxes of up to 20 slots use five columns and larger ones six; for example, 20
                // slots form 4 rows of 5 and 30 slots form 5 rows of 6.
                val columns = if (game.slotsPerBox <= 20) 5 else 6
                val gameBoxWidth = fittedGridWidth(maxWidth, maxHeight, columns, game.slotsPerBox, fitEntireBox)

                // The grid scrolls only when the box isn't fitted and no action menu or bulk action is open.
                val canScroll = !fitEntireBox &&
                    state.actionMenu == null &&
                    state.bulkSelection?.selectedActionIndex == null
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columns),
                    modifier = Modifier.width(gameBoxWidth).fillMaxHeight().align(Alignment.TopCenter),
                    state = gameGridState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    userScrollEnabled = canScroll,
                ) {
                    // Keys combine game id, box and slot, so switching games or boxes gives new
                    // items instead of reusing slot state.
                    items(count = game.slotsPerBox, key = { index -> "${game.id}-${state.selectedBox}-$index" }) { slotIndex ->
                        with(GamePaneItem(pokemonByPosition, blockedByPosition, state, game, store, bulkActive, selectedKeys, selectedSelections, effectiveFocused)) { invoke(slotIndex) }
                    }
                }
            }
        }
    }
}

// Header for one game: artwork, title and sync status, followed by either a cycle button or a
// dropdown menu listing all games.
@Composable
private fun GameHeader(game: PcGame, games: List<PcGame>, linkedGameIds: Set<String>, onSelect: (String) -> Unit, showCycle: Boolean) {
    // A local expansion flag for the game dropdown; it is not keyed, so it belongs to this
    // header's place in the composition.
    var menuOpen by remember { mutableStateOf(false) }
    val linked = game.id in linkedGameIds
    Row(verticalAlignment = Alignment.CenterVertically) {
        GameArtworkImage(game.gameCode, game.displayName, Modifier.size(46.dp))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(game.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
            // Ready and linked, ready but not linked to this device, or not ready; the game code
            // is always prefixed.
            Text(
                when { game.ready && linked -> "${game.gameCode} · Cloud ready · Device linked"; game.ready -> "${game.gameCode} · Cloud ready · Link before Sync All"; else -> "${game.gameCode} · Sync required" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The cycle button moves to the next game with wrap-around: with 3 games and the current
        // one at index 2, the next is index 0. A current id that is not found counts as index 0,
        // so the next pick is index 1. GamePane calls this header only after it has returned early
        // for an empty game list.
        if (showCycle) {
            IconButton(onClick = {
                val currentIndex = games.indexOfFirst { it.id == game.id }.coerceAtLeast(0)
                val next = games[(currentIndex + 1) % games.size]
                onSelect(next.id)
            }, enabled = games.size > 1) { Icon(Icons.Default.SwapVert, contentDescription = "Cycle game") }
        } else {
            // The dropdown lists every game, the current one included, with "(linked)" after the
            // names of linked games; choosing one closes the menu before selecting.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "Choose game") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    games.forEach { candidate ->
                        val candidateLinked = candidate.id in linkedGameIds
                        DropdownMenuItem(
                            text = { Text(if (candidateLinked) "${candidate.displayName} (linked)" else candidate.displayName) },
                            leadingIcon = { GameArtworkImage(candidate.gameCode, candidate.displayName, Modifier.size(24.dp)) },
                            onClick = {
                                menuOpen = false
                                onSelect(candidate.id)
                            },
                        )
                    }
                }
            }
        }
    }
}

// Banner shown while a Pokémon is being carried, with swap and cancel actions.
@Composable
private fun CarryPortal(source: CarrySource, onSwap: () -> Unit, onCancel: () -> Unit) {
    // The banner names where the carried Pokémon can go: a Pokémon carried from a game goes to the
    // Cloud PC, and one carried from the cloud goes to a free game box slot.
    val destinationName = when (source) {
        is CarrySource.Game -> "Cloud PC"
        is CarrySource.Cloud -> "an open game box slot"
    }
    ElevatedCard(
        Modifier.fillMaxWidth().pcDragSource(source.key, onClick = {}, onDragStart = {}).semantics {
            liveRegion = LiveRegionMode.Polite
            stateDescription = "Carrying ${source.pokemon.displayName} to $destinationName"
        },
        colors = CardDefaults.elevatedCardColors(
            containerColor = MaterialTheme.renvaRoColors.selectedContainer,
            contentColor = MaterialTheme.renvaRoColors.onSelectedContainer,
        ),
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            PokemonSprite(
                source.pokemon,
                Modifier.size(48.dp),
                color = MaterialTheme.renvaRoColors.onSelectedContainer,
            )
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("Carrying ${source.pokemon.displayName}", fontWeight = FontWeight.Bold)
                Text(
                    "Tap a highlighted destination in $destinationName, or cancel this move.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Swap calls the swapPaneOrDisplays callback given by the caller, so the carry
            // continues in the other pane or display.
            TextButton(
                onClick = onSwap,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.renvaRoColors.onSelectedContainer,
                ),
            ) {
                Text("Swap")
            }
            IconButton(onClick = onCancel) {
                Icon(Icons.Default.Close, "Cancel carried Pokémon")
            }
        }
    }
}

// Draws one PC box slot: its border, background, hover and drop handling, sprite, level, badges
// and the action and bulk popovers.
@Composable
internal fun PokemonSlot(
    pokemon: PcPokemon,
    carried: Boolean,
    bulkSelected: Boolean = false,
    bulkExtend: Boolean = false,
    focused: Boolean,
    transferring: Boolean = false,
    dimmed: Boolean = false,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
    dropTarget: DropTarget? = null,
    store: WorkspaceStore? = null,
    actionMenu: PokemonActionMenu? = null,
    actionOptions: List<PokemonActionOption> = emptyList(),
    onActionSelected: (Int) -> Unit = {},
    onActionActivated: (Int) -> Unit = {},
    onActionDismiss: () -> Unit = {},
    bulkOptions: List<BulkActionOption> = emptyList(),
    bulkIndex: Int? = null,
    bulkCount: Int = 0,
    onBulkSelected: (Int) -> Unit = {},
    onBulkActivated: (Int) -> Unit = {},
    onBulkDismiss: () -> Unit = {},
) {
    // Draws one occupied slot. Flag precedence decides its label, border and fill; input goes
    // through a plain click, or a tap and long-press detector when long-press is offered; the slot
    // becomes a drop target only when both a target and a store are given.
    val renvaRoColors = MaterialTheme.renvaRoColors
    val display = pokemon.displayName
    // Label precedence is carried, then bulk extend, then drop target, then details. For example,
    // a slot that is both bulk-extendable and a drop target is announced as extending the bulk
    // selection.
    val actionLabel = when {
        carried -> "Stop carrying $display"
        bulkExtend -> "Extend bulk selection to $display"
        dropTarget != null -> "Place carried Pokémon here and swap with $display"
        else -> "Open details for $display"
    }
    // Border colour precedence is carried, bulk-selected, focused, then transferring, so the
    // transfer colour appears for transferring only when none of the others applies.
    val targetColor = when {
        carried -> RenvaRoPalette.canvasAccent
        bulkSelected -> renvaRoColors.transfer
        focused -> renvaRoColors.focusRing
        transferring -> renvaRoColors.transfer
        else -> MaterialTheme.colorScheme.outlineVariant
    }
    val shape = RoundedCornerShape(14.dp)
    // The border colour animates between these targets rather than jumping when focus moves across
    // slots.
    val borderColor by animateColorAsState(targetColor, label = "Box slot focus")
    // The slot is clipped before border and background so both follow the rounded shape; the width
    // is 3dp for carried, bulk-selected or focused slots and 1dp otherwise.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(shape)
            .border(
                width = if (carried || bulkSelected || focused) 3.dp else 1.dp,
                color = borderColor,
                shape = shape,
            )
            .background(
                when {
                    carried -> renvaRoColors.selectedContainer
                    bulkSelected -> renvaRoColors.transfer.copy(alpha = 0.28f)
                    focused -> MaterialTheme.colorScheme.primaryContainer
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
            )
            .focusOnHover(onFocused)
            .semantics {
                contentDescription = pokemon.displayName
                selected = carried || bulkSelected
                // Only one state description is set, with dimmed taking precedence over
                // transferring and transferring over bulk-selected; a carried slot relies on the
                // selected flag.
                when {
                    dimmed -> stateDescription = "Excluded from selection"
                    transferring -> stateDescription = "Transferring"
                    bulkSelected -> stateDescription = "Selected for bulk action"
                }
                // Custom semantics actions are declared because the pointerInput-based touch
                // detector exposes no click or long-click actions to accessibility services by
                // itself; each returns true to report the action as handled.
                this.onClick(label = actionLabel) {
                    onClick()
                    true
                }
                if (onLongClick != null) {
                    this.onLongClick(label = "Open actions for ${pokemon.displayName}") {
                        onLongClick()
                        true
                    }
                }
            }
            .then(
                if (onLongClick == null) {
                    Modifier.clickable(
                        onClickLabel = actionLabel,
                        role = Role.Button,
                        onClick = onClick,
                    )
                } else {
                    // With a long-press handler the slot uses a raw tap and long-press detector
                    // instead of clickable, which has no long-press callback.
                    Modifier.pcPokemonTouch(onClick = onClick, onLongClick = onLongClick)
                },
            )
            .let { slotModifier ->
                if (dropTarget != null && store != null) {
                    slotModifier.pcDropTarget(target = dropTarget, store = store, enabled = true)
                } else {
                    slotModifier
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // Shiny Pokémon get a star in the top-start corner, coloured to contrast with a carried or
        // bulk-selected fill.
        if (pokemon.shiny) {
            Text(
                "✦",
                modifier = Modifier.align(Alignment.TopStart).padding(5.dp),
                color = if (carried || bulkSelected) renvaRoColors.onSelectedContainer else renvaRoColors.warningText,
                fontSize = 13.sp,
            )
        }
        // Only the focused slot animates its sprite.
        PokemonSprite(
            pokemon = pokemon,
            modifier = Modifier.fillMaxSize().padding(5.dp),
            animated = focused,
            color = if (carried || bulkSelected) {
                renvaRoColors.onSelectedContainer
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
        Surface(
            modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.88f),
        ) {
            Text(
                pokemon.level.toString(),
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The dimming scrim is drawn after the sprite and level badge, so it covers both.
        if (dimmed) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.scrim.copy(alpha = 0.55f),
            ) {}
        }
        if (transferring) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(12.dp),
                shape = CircleShape,
                color = renvaRoColors.transfer,
            ) {}
        }
        // The bulk check mark sits in the same top-end corner as the transfer dot and is drawn
        // after it, so it covers the dot.
        if (bulkSelected) {
            Surface(
                modifier = Modifier.align(Alignment.TopEnd).padding(3.dp).size(22.dp),
                shape = CircleShape,
                color = renvaRoColors.transfer,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ) {
                Text(
                    "✓",
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The popovers are composed inside this slot's Box, so the dropdown menus open next to
        // this slot.
        actionMenu?.let { menu ->
            PokemonActionPopover(
                pokemonName = pokemon.displayName,
                options = actionOptions,
                selectedIndex = menu.selectedIndex,
                onSelected = onActionSelected,
                onActivated = onActionActivated,
                onDismiss = onActionDismiss,
            )
        }
        if (bulkIndex != null) {
            BulkActionPopover(
                selectionCount = bulkCount,
                options = bulkOptions,
                selectedIndex = bulkIndex,
                onSelected = onBulkSelected,
                onActivated = onBulkActivated,
                onDismiss = onBulkDismiss,
            )
        }
    }
}

// Accessibility role, state, description and actions for a Pokémon slot.
private fun SemanticsPropertyReceiver.pokemonSlotSemantics(
    selected: Boolean,
    label: String?,
    onLongPress: (() -> Unit)?,
    pokemon: PcPokemon,
    focused: Boolean,
    selectedForTransfer: Boolean,
    pendingTransfer: Boolean,
    locked: Boolean,
    onActivate: () -> Unit
) {
    role = Role.Button
    this.selected = selected
    // For example, focused, bulk-selected and locked gives "Focused, selected for bulk operations,
    // locked"; an unfocused slot with no flags gives "Not focused".
    stateDescription = buildString {
        append(if (focused) "Focused" else "Not focused")
        if (selectedForTransfer) append(", selected for transfer")
        if (selected) append(", selected for bulk operations")
        if (pendingTransfer) append(", pending transfer")
        if (locked) append(", locked")
    }
    // For example, a shiny level 25 Pokémon with a pending transfer is described as "<name>, level
    // 25, shiny, pending transfer".
    contentDescription = buildString {
        append(pokemon.displayName)
        append(", level ${pokemon.level}")
        if (pokemon.shiny) append(", shiny")
        if (pendingTransfer) append(", pending transfer")
        if (locked) append(", locked")
    }
    onClick(label = label) {
        onActivate()
        true
    }
    // The long-click action is added only when a long-press handler is given.
    onLongPress?.let { longPress ->
        onLongClick(label = "Open actions for ${pokemon.displayName}") {
            longPress()
            true
        }
    }
}

/**
 * The action list for one Pokémon. The dropdown is always expanded, so whether it shows depends
 * only on the caller composing it. A non-focusable popup leaves key focus with the workspace,
 * whose handlers move selectedIndex through the store.
 */
@Composable
private fun PokemonActionPopover(
    pokemonName: String,
    options: List<PokemonActionOption>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onActivated: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 220.dp, max = 300.dp),
        properties = PopupProperties(
            focusable = false
        )
    ) {
        Text(
            text = pokemonName,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)
        )
        // Hovering a row selects it and clicking activates it; the highlighted row uses the
        // selected container colours and reports itself as selected.
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            val foreground = if (selected) MaterialTheme.renvaRoColors.onSelectedContainer else MaterialTheme.colorScheme.onSurface
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .focusOnHover {
                        onSelected(index)
                    }
                    .clickable(role = Role.Button) {
                        onActivated(index)
                    }
                    .semantics {
                        this.selected = selected
                    },
                color = if (selected) MaterialTheme.renvaRoColors.selectedContainer else Color.Transparent,
                contentColor = foreground
            ) {
                pokemonActionOptionContent(
                    option = option,
                    checked = selected,
                    foregroundColor = foreground
                )
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun BulkActionPopover(
    selectionCount: Int,
    options: List<BulkActionOption>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    onActivated: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // The bulk action list, built like the single-Pokémon popover but headed by the selection
    // count and drawn a little wider.
    DropdownMenu(
        expanded = true,
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(min = 230.dp, max = 320.dp),
        properties = PopupProperties(focusable = false),
    ) {
        // For example, 1 selection reads "1 Pokémon selected" and 3 read "3 Pokémon selected".
        val selectedText =
            if (selectionCount == 1) {
                "1 Pokémon selected"
            } else {
                "$selectionCount Pokémon selected"
            }
        Text(
            text = selectedText,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            val contentColor =
                if (selected) {
                    MaterialTheme.renvaRoColors.onSelectedContainer
                } else {
                    MaterialTheme.colorScheme.onSurface
                }
            val containerColor = if (selected) MaterialTheme.renvaRoColors.selectedContainer else Color.Transparent
            // Hovering an option moves the selection; clicking it activates the option.
            val optionModifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .focusOnHover { onSelected(index) }
            // The activation lambda is remembered per callback and index, so each row keeps the
            // same click handler across recompositions.
            val activateOption = remember(onActivated, index) { { onActivated(index) } }
            // The semantics block is remembered per selected value, so it changes only when the
            // row's highlight changes.
            val selectionSemantics: SemanticsPropertyReceiver.() -> Unit =
                remember(selected) { { this.selected = selected } }

            Surface(
                modifier =
                    optionModifier
                        .clickable(role = Role.Button, onClick = activateOption)
                        .semantics(properties = selectionSemantics),
                color = containerColor,
                contentColor = contentColor,
            ) {
                BulkActionOptionContent(option = option, focused = selected, contentColor = contentColor)
            }
        }
        HorizontalDivider()
    }
}

/**
 * A thin wrapper that forwards to PokemonSpriteImage with the same arguments.
 */
@Composable
internal fun PokemonSprite(pokemon: PcPokemon, modifier: Modifier = Modifier, animated: Boolean = false, color: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    PokemonSpriteImage(pokemon, modifier, animated, color)
}

// Draws one empty slot in the workspace grid: its border, fill, accessibility state, drop handling and icon.
@Composable
internal fun EmptySlot(
    target: DropTarget?,
    store: WorkspaceStore,
    label: String,
    unavailableReason: String? = null,
    carrying: Boolean = false,
    focused: Boolean = false,
    onFocused: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    val renvaRoColors = MaterialTheme.renvaRoColors
    // The slot can take a drop at all; it is highlighted only while something is carried.
    val available = target != null && unavailableReason == null
    // enabled adds the carry condition on top of available: a slot becomes a highlighted placement
    // target only while a Pokémon is being carried.
    val enabled = available && carrying
    val shape = RoundedCornerShape(14.dp)
    var slotModifier = modifier
        .fillMaxWidth()
        .aspectRatio(1f)
        .clip(shape)
        .border(
            width = when {
                focused -> 3.dp
                enabled -> 2.dp
                else -> 1.dp
            },
            color = when {
                focused -> renvaRoColors.focusRing
                enabled -> renvaRoColors.transfer.copy(alpha = 0.75f)
                else -> colors.outlineVariant.copy(alpha = 0.55f)
            },
            shape = shape,
        )
        .background(if (focused) colors.primaryContainer else colors.surface.copy(alpha = 0.28f))
        .focusOnHover(onFocused)
        .semantics(mergeDescendants = false) {
            // An unavailable slot speaks its reason in place of its label.
            contentDescription = unavailableReason ?: label
            stateDescription = when {
                unavailableReason != null -> "Unavailable"
                enabled -> if (focused) "Focused transfer destination" else "Available transfer destination"
                focused -> "Focused empty slot"
                else -> "Empty"
            }
        }
    // Unavailable slots get neither a drop target nor a click handler. Available ones register
    // their drop target even when nothing is carried, since a system drop first carries the
    // dragged key through the store and only then places it.
    if (unavailableReason == null) {
        if (target != null) {
            slotModifier = slotModifier.pcDropTarget(target, store, available)
        }
        slotModifier = slotModifier.clickable(
            onClickLabel = if (enabled) "Place carried Pokémon in this slot" else "Focus empty slot",
            role = Role.Button,
        ) {
            // A click always focuses the slot; it asks the store to drop only when something is
            // carried and a target exists.
            onFocused()
            if (enabled && target != null) store.requestDrop(target)
        }
    }
    Box(
        slotModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Icon choice follows the same precedence: a lock when unavailable, a plus when a carry
        // can land here, and a small dot otherwise.
        when {
            unavailableReason != null -> Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.onSurfaceVariant.copy(alpha = 0.5f),
            )

            enabled -> Icon(
                Icons.Default.Add,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = renvaRoColors.transfer,
            )

            else -> Box(
                modifier = Modifier
                    .size(7.dp)
                    .background(colors.outlineVariant.copy(alpha = 0.65f), CircleShape),
            )
        }
    }
}

// Shown when there is no cloud Game Save to open yet.
@Composable
private fun EmptyGameState(onOpenGames: (() -> Unit)?) {
    // Without a manage-games callback, as on the presentation surface, the button is replaced by a
    // pointer to the primary screen.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(
            modifier = Modifier.size(72.dp),
            shape = CircleShape,
            color = MaterialTheme.renvaRoColors.saveFileContainer,
        ) {
            Icon(
                imageVector = Icons.Default.Computer,
                contentDescription = null,
                modifier = Modifier.padding(18.dp),
                tint = MaterialTheme.renvaRoColors.saveFile,
            )
        }
        Spacer(Modifier.height(16.dp))
        Text("No cloud Game Saves yet", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Add or enable a Game Save first. Once RenvaRo has a verified cloud snapshot, My PC can open it even when its local file is linked to a different device.",
            modifier = Modifier.widthIn(max = 460.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(18.dp))
        if (onOpenGames != null) {
            Button(onClick = onOpenGames) { Text("Manage games") }
        } else {
            Text(
                "Continue setup on the primary screen.",
                color = MaterialTheme.renvaRoColors.saveFile,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

// Shown when the selected game has no cloud snapshot that can be opened here.
@Composable
private fun UnavailableGame(game: PcGame, onOpenGames: (() -> Unit)?) {
    // The game's own unavailableReason is preferred; the generic sync instruction is shown only
    // when it is null. As in the empty state, a null callback swaps the button for text.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = Icons.Default.ErrorOutline,
            contentDescription = null,
            modifier = Modifier.size(44.dp),
            tint = MaterialTheme.renvaRoColors.warning,
        )
        Spacer(Modifier.height(10.dp))
        Text("Cloud snapshot needed", style = MaterialTheme.typography.titleLarge)
        Text(
            text = game.unavailableReason
                ?: "Sync ${game.displayName} once from any linked device. After that, its PC stays available here without a local file link.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(14.dp))
        if (onOpenGames != null) {
            OutlinedButton(onClick = onOpenGames) { Text("Open games") }
        } else {
            Text(
                "Complete the first sync from the primary screen or another device.",
                color = MaterialTheme.renvaRoColors.saveFile,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}

/**
 * Shows at most one dialog, chosen in this precedence order; for example, an open box editor hides
 * a pending move confirmation until it closes.
 */
@Composable
fun WorkspaceDialogs(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    visiblePanes: Set<WorkspacePane>,
) {
    when {
        state.vaultBoxEditor != null -> VaultBoxEditorDialog(state, store)
        state.deleteVaultBox != null -> DeleteVaultBoxDialog(state, store)
        state.pendingBatchCancellation != null -> CancelStagedChangesDialog(state, store)
        state.releaseReview != null -> ReleasePokemonDialog(state, store)
        state.relearn != null -> RelearnDialog(state, store)
        state.evolution != null -> EvolutionDialog(state, store)
        // The move confirmation also needs its target pane to be among the visible panes, which
        // the dialog checks itself.
        state.pendingMove != null -> MoveConfirmationDialog(state, store, visiblePanes)
    }
}

@Composable
private fun CancelStagedChangesDialog(
    state: WorkspaceUiState,
    store: WorkspaceStore,
) {
    // Each dialog returns at once if its state has been cleared, so it can be recomposed safely
    // after the store closes it.
    val review = state.pendingBatchCancellation ?: return
    ModalBackdrop("Cancel staged changes confirmation required") {
        ElevatedCard(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 540.dp)
                .fillMaxWidth()
                .testTag("cancel-staged-dialog"),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
        ) {
            CancelStagedChangesDialogContent(
                review = review,
                state = state,
                store = store,
            )
        }
    }
}

@Composable
internal fun PresentationStatus(message: String) {
    // A centred status card for the companion display; the message is spoken politely whenever it
    // changes.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
            .semantics {
                liveRegion = LiveRegionMode.Polite
                stateDescription = message
            },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Surface(
            modifier = Modifier.size(76.dp),
            shape = CircleShape,
            color = MaterialTheme.renvaRoColors.cloudContainer,
        ) {}
        Spacer(Modifier.height(18.dp))
        Text(
            "RenvaRo companion display",
            color = RenvaRoPalette.canvasText,
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            message,
            modifier = Modifier.widthIn(max = 520.dp),
            color = RenvaRoPalette.canvasMuted,
            textAlign = TextAlign.Center,
        )
    }
}

// Dialogs for releasing Pokémon and for editing or deleting Cloud PC boxes.
@Composable
private fun ReleasePokemonDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    // Summarises the release. For example, 5 Pokémon give a preview of the first 3 names joined by
    // ", " and an extra count of 2; with 2 Pokémon the extra count is 0. Pokémon with a held item
    // number above 0 are counted separately.
    val review = state.releaseReview ?: return
    val count = review.sources.size
    val preview = review.sources.take(3).joinToString { it.pokemon.displayName }
    val extraCount = (count - 3).coerceAtLeast(0)
    val heldItems = review.sources.count { it.pokemon.heldItem > 0 }

    ModalBackdrop("Pokémon release confirmation required") {
        ElevatedCard(
            modifier = Modifier.padding(16.dp).widthIn(max = 540.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            ReleasePokemonDialogContent(count, review, heldItems, state, preview, extraCount, store)
        }
    }
}

@Composable
private fun VaultBoxEditorDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val editor = state.vaultBoxEditor ?: return
    // Focus is requested whenever the editor's mode or box id changes, so reopening the editor for
    // another box moves focus into it again.
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(editor.mode, editor.boxId) {
        focusRequester.requestFocus()
    }
    val title = if (editor.mode == VaultBoxEditorMode.CREATE) "Create Cloud PC box" else "Rename Cloud PC box"

    ModalBackdrop("$title open") {
        ElevatedCard(
            modifier = Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            VaultBoxEditorContent(title, editor, store, focusRequester, state)
        }
    }
}

@Composable
private fun DeleteVaultBoxDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    // The dialog shows the box taken from state.deleteVaultBox, not the currently selected box.
    val box = state.deleteVaultBox ?: return
    ModalBackdrop("Delete Cloud PC box confirmation") {
        ElevatedCard(
            modifier = Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp)
        ) {
            DeleteVaultBoxContent(box, state, store)
        }
    }
}

// Full-screen scrim that swallows input behind a dialog and announces it to accessibility services.
@Composable
private fun ModalBackdrop(blockedAction: String, content: @Composable () -> Unit) {
    // The scrim fills the screen and swallows all pointer input that reaches it; the dialog
    // content is composed after it in the same Box, so it draws on top and gets its own input. The
    // live region announces the blocking dialog assertively.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize()
                .consumePointerInput()
                .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.62f))
                .semantics {
                    liveRegion = LiveRegionMode.Assertive
                    stateDescription = blockedAction
                },
        )
        content()
    }
}

@Composable
private fun RelearnDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val review = state.relearn ?: return
    val listState = rememberLazyListState()
    // Scrolls the move list to the cursor; a cursor index past the end of the options is not
    // scrolled to.
    LaunchedEffect(review.cursorIndex) {
        if (review.cursorIndex < review.options.size) listState.animateScrollToItem(review.cursorIndex)
    }
    ModalBackdrop("Move Relearner open") {
        // The card takes 95% of the height, capped at 700dp, so long move lists scroll inside it.
        ElevatedCard(
            Modifier.padding(12.dp).widthIn(max = 620.dp).fillMaxWidth().fillMaxHeight(0.95f).heightIn(max = 700.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            RelearnDialogContent(listState, review, store)
        }
    }
}

@Composable
private fun EvolutionDialog(state: WorkspaceUiState, store: WorkspaceStore) {
    val evolution = state.evolution ?: return
    ModalBackdrop("Evolution confirmation required") {
        ElevatedCard(
            Modifier
                .padding(16.dp)
                .widthIn(max = 520.dp)
                .fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            EvolutionDialogContent(evolution, store)
        }
    }
}

// Card body of the evolution dialog: the compatible trade evolution, the moves it would learn, and
// Cancel/Evolve through store.chooseEvolution.
@Composable
private fun EvolutionDialogContent(evolution: EvolutionUiState, store: WorkspaceStore) {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PokemonSprite(evolution.source.pokemon, Modifier.size(72.dp))
        Text(
            "Evolve ${evolution.source.pokemon.displayName} into ${evolution.evolutionName}?",
            style = MaterialTheme.typography.headlineSmall,
            textAlign = TextAlign.Center,
        )
        // A reason means the evolution is not compatible; confirming then does nothing.
        evolution.reason?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        if (evolution.evolutionMoves.isNotEmpty()) {
            Text("Moves it would learn", style = MaterialTheme.typography.titleSmall)
            evolution.evolutionMoves.forEach { move ->
                Text(move.name, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // confirmSelected decides which button gets the filled style, showing which one is
            // currently highlighted; both buttons report their choice through chooseEvolution, and
            // Evolve is disabled while a reason is set.
            if (!evolution.confirmSelected) {
                FilledTonalButton(onClick = { store.chooseEvolution(false) }, modifier = Modifier.weight(1f)) { Text("Cancel") }
                OutlinedButton(onClick = { store.chooseEvolution(true) }, modifier = Modifier.weight(1f), enabled = evolution.reason == null) { Text("Evolve") }
            } else {
                OutlinedButton(onClick = { store.chooseEvolution(false) }, modifier = Modifier.weight(1f)) { Text("Cancel") }
                Button(onClick = { store.chooseEvolution(true) }, modifier = Modifier.weight(1f), enabled = evolution.reason == null) { Text("Evolve") }
            }
        }
    }
}

// Card body of the cancel-staged confirmation: the batch description, then Back/Cancel staged
// through dismissPendingBatchCancellation and cancelPendingBatch.
@Composable
private fun CancelStagedChangesDialogContent(review: PendingBatchCancellationReview, state: WorkspaceUiState, store: WorkspaceStore) {
    Column(
        Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Cancel staged changes?", style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
        Text(review.description, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        // A store error is shown inside the dialog, so a failed cancellation can be read without
        // closing it.
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // As in the evolution dialog, confirmSelected moves the filled style between Back and
            // Cancel staged; the confirm button keeps its test tag in both layouts.
            if (!review.confirmSelected) {
                FilledTonalButton(onClick = store::dismissPendingBatchCancellation, modifier = Modifier.weight(1f)) { Text("Back") }
                OutlinedButton(onClick = store::cancelPendingBatch, modifier = Modifier.weight(1f).testTag("confirm-cancel-staged")) { Text("Cancel staged") }
            } else {
                OutlinedButton(onClick = store::dismissPendingBatchCancellation, modifier = Modifier.weight(1f)) { Text("Back") }
                Button(onClick = store::cancelPendingBatch, modifier = Modifier.weight(1f).testTag("confirm-cancel-staged")) { Text("Cancel staged") }
            }
        }
    }
}

// Card body of the delete-box confirmation: offered for an empty box, confirmed through
// store.confirmDeleteVaultBox.
@Composable
private fun DeleteVaultBoxContent(box: PcVaultBox, state: WorkspaceUiState, store: WorkspaceStore) {
    Column(Modifier.padding(22.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Delete ${box.name}?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        Text("This empty Cloud PC box is removed on Android and the RenvaRo website.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The callbacks are objects built from the store and remembered per store, so the
            // buttons keep stable handlers.
            OutlinedButton(onClick = remember(store) { DismissVaultBoxDialog(store) }, modifier = Modifier.weight(1f)) { Text("Cancel") }
            Button(
                onClick = remember(store) { ConfirmDeleteVaultBox(store) },
                modifier = Modifier.weight(1f).testTag("vault-box-delete"),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = MaterialTheme.colorScheme.onError),
            ) { DeleteBoxLabel() }
        }
    }
}

// Shown only while a move is pending and the pane it targets is currently visible.
@Composable
private fun MoveConfirmationDialog(state: WorkspaceUiState, store: WorkspaceStore, visiblePanes: Set<WorkspacePane>) {
    val move = state.pendingMove ?: return
    // A drop on a cloud target confirms in the cloud pane and any other target in the game pane.
    val pane = if (move.target is DropTarget.Cloud) WorkspacePane.CLOUD else WorkspacePane.GAME
    if (pane !in visiblePanes) return
    // Confirming is blocked during any busy state, and the dialog content receives this flag.
    val canConfirm = !state.loading && !state.refreshing && !state.mutating &&
        !state.interactionBlocked && !state.actionLoading
    ModalBackdrop("Transfer confirmation required") {
        ElevatedCard(
            Modifier.padding(18.dp).widthIn(max = 480.dp).fillMaxWidth(),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
        ) {
            MoveConfirmationDialogContent(move, state, store, canConfirm)
        }
    }
}

@Composable
internal fun BusyOverlay(state: WorkspaceUiState) {
    // The overlay exists only while some busy state is set, and it blocks all pointer input
    // underneath.
    if (!(state.loading || state.refreshing || state.mutating || state.interactionBlocked || state.actionLoading)) return
    Surface(
        Modifier.fillMaxSize().consumePointerInput().semantics {
            liveRegion = LiveRegionMode.Assertive
            // Message precedence is blocked, action check, mutation, refresh, then load; for
            // example, a refresh during a mutation reads "Staging verified move". The visible text
            // follows the same order.
            stateDescription = when {
                state.interactionBlocked -> "Workspace controls unavailable"
                state.actionLoading -> "Checking Pokémon action"
                state.mutating -> "Staging verified move"
                state.refreshing -> "Refreshing My PC"
                else -> "Loading My PC"
            }
        },
        color = MaterialTheme.colorScheme.scrim.copy(alpha = .56f),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (state.interactionBlocked) {
                    Icon(
                        Icons.Default.Lock,
                        null,
                        Modifier.size(34.dp),
                        tint = Color.White,
                    )
                } else {
                    CircularProgressIndicator()
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    when {
                        state.interactionBlocked -> "Workspace controls are temporarily unavailable"
                        state.actionLoading -> "Checking Pokémon…"
                        state.mutating -> "Staging verified move…"
                        state.refreshing -> "Refreshing My PC…"
                        else -> "Loading My PC…"
                    },
                    color = Color.White,
                )
            }
        }
    }
}

/**
 * Tap and long-press detection keyed on both callbacks, so passing new lambdas restarts the
 * detector with them.
 */
fun Modifier.pcPokemonTouch(onClick: () -> Unit, onLongClick: () -> Unit): Modifier =
    pointerInput(onClick, onLongClick) {
        detectTapGestures(onTap = { onClick() }, onLongPress = { onLongClick() })
    }

/**
 * Long-press starts a system drag whose clip is a single plain-text item holding the Pokémon key,
 * and a tap runs onClick. DRAG_FLAG_GLOBAL lets the drag cross window boundaries. The drag shadow
 * is two concentric circles sized from the smaller side of the source.
 */
@OptIn(ExperimentalFoundationApi::class)
internal fun Modifier.pcDragSource(
    key: String,
    onClick: () -> Unit,
    onDragStart: () -> Unit
): Modifier = dragAndDropSource(
    drawDragDecoration = {
        drawCircle(Color(0xE62359B7), radius = size.minDimension * 0.34f)
        drawCircle(Color.White, radius = size.minDimension * 0.10f)
    },
    block = {
    detectTapGestures(
        onLongPress = {
            onDragStart()
            startTransfer(
                DragAndDropTransferData(
                    clipData = ClipData.newPlainText(DRAG_LABEL, key),
                    flags = View.DRAG_FLAG_GLOBAL
                )
            )
        },
        onTap = { onClick() }
    )
    },
)

/**
 * Classifies a total movement as a box swipe. The horizontal distance must reach minimumDistance
 * and exceed the vertical distance times axisDominance. For example, with a minimum of 48, deltaX
 * -80 and deltaY 30 give 80 ≥ 36, so NEXT; deltaX 60 and deltaY 60 fail 60 ≥ 72, so null. A
 * rightward swipe means PREVIOUS.
 */
internal fun horizontalBoxSwipeDirection(
    deltaX: Float,
    deltaY: Float,
    minimumDistance: Float,
    axisDominance: Float = 1.2f
): HorizontalBoxSwipeDirection? {
    val horizontalDistance = abs(deltaX)
    if (horizontalDistance < minimumDistance || horizontalDistance < abs(deltaY) * axisDominance) {
        return null
    }
    return if (deltaX > 0f) {
        HorizontalBoxSwipeDirection.PREVIOUS
    } else {
        HorizontalBoxSwipeDirection.NEXT
    }
}

private suspend fun AwaitPointerEventScope.horizontalBoxSwipeGesture(
    onPrevious: () -> Unit,
    onNext: () -> Unit
) {
    // The first down is taken even if a child already consumed it, so swipes can start on slots
    // that have their own tap detectors.
    val down = awaitFirstDown(requireUnconsumed = false)
    val movementSlop = viewConfiguration.touchSlop
    var totalX = 0f
    var totalY = 0f
    var handled = false
    while (!handled) {
        // Only the pointer that went down first is tracked. positionChange returns zero for a
        // change that is already consumed, so movement taken by a child gesture does not add to
        // the totals.
        val allChanges = awaitPointerEvent(PointerEventPass.Main).changes
        val change = allChanges.fastFirstOrNull { it.id == down.id }
        if (change == null) {
            break
        } else {
            if (!change.pressed) break
            val delta = change.positionChange()
            totalX += delta.x
            totalY += delta.y
            // Direction is tested only once horizontal travel reaches the touch slop. For example,
            // with a slop of 18, totals of 20 right and 10 down step to the previous box, while 20
            // right and 25 down abandon the swipe as vertical. Purely vertical movement keeps
            // looping until release.
            if (abs(totalX) >= movementSlop) {
                when {
                    totalX >= movementSlop && totalX >= abs(totalY) * 1.2f -> {
                        handled = true
                        change.consume()
                        // Consuming every change of the event tells other handlers that the swipe
                        // has taken it.
                        allChanges.forEach { it.consume() }
                        onPrevious()
                    }
                    totalX <= -movementSlop && -totalX >= abs(totalY) * 1.2f -> {
                        handled = true
                        change.consume()
                        allChanges.forEach { it.consume() }
                        onNext()
                    }
                    abs(totalY) > movementSlop -> break
                }
            }
        }
    }
    // A handled swipe takes the rest of its moves, so the slots it passes don't take focus.
    if (handled) do {
        val rest = awaitPointerEvent(PointerEventPass.Main).changes.onEach { it.consume() }
    } while (rest.any { it.pressed })
}

internal fun Modifier.horizontalBoxSwipe(
    enabled: Boolean,
    gestureResetKey: Any?,
    onPrevious: () -> Unit,
    onNext: () -> Unit
): Modifier {
    // Returning the modifier unchanged removes the pointerInput node entirely, so a disabled swipe
    // leaves no gesture handler behind.
    if (!enabled) return this

    // The keys restart the gesture coroutine whenever the callbacks, the enabled flag or the
    // carried key change.
    return pointerInput(enabled, gestureResetKey, onPrevious, onNext) {
        awaitEachGesture {
            horizontalBoxSwipeGesture(
                onPrevious = onPrevious,
                onNext = onNext
            )
        }
    }
}

/**
 * Makes a slot accept system drops of Pokémon keys. A drop succeeds only when enabled, with
 * exactly one clip item holding text, and when the store agrees to carry that key; only then is
 * the drop requested for this target.
 */
@Composable
internal fun Modifier.pcDropTarget(target: DropTarget, store: WorkspaceStore, enabled: Boolean): Modifier {
    // Rebuilt when the target key, the enabled flag or the store changes, so the drop callback
    // never acts for a stale target.
    val callback = remember(target.key, enabled, store) {
        object : DragAndDropTarget {
            override fun onDrop(event: DragAndDropEvent): Boolean {
                if (!enabled) return false
                val dragEvent = event.toAndroidDragEvent()
                val clipData = dragEvent.clipData ?: return false
                if (clipData.itemCount != 1) return false
                val pokemonKey = clipData.getItemAt(0).text?.toString() ?: return false
                if (!store.carryByKey(pokemonKey)) return false

                store.requestDrop(target)
                return true
            }
        }
    }
    // Only drags that offer plain text take part, and none do while disabled.
    val shouldStart = remember(enabled) {
        { event: DragAndDropEvent ->
            enabled && event.mimeTypes().contains(ClipDescription.MIMETYPE_TEXT_PLAIN)
        }
    }
    return dragAndDropTarget(shouldStartDragAndDrop = shouldStart, target = callback)
}

/**
 * Takes every pointer change in the Initial pass, before descendants see it, and keeps consuming
 * until all pointers are up, so gesture detectors under the scrim receive only consumed events.
 */
private fun Modifier.consumePointerInput(): Modifier =
    pointerInput(Unit) {
        awaitEachGesture {
            do {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                event.changes.forEach { it.consume() }
            } while (event.changes.any { it.pressed })
        }
    }

/**
 * Reports focus on pointer moves that reach the Final pass unconsumed, after every other handler
 * has run, so hover and plain moves focus the slot while moves taken by swipes or drags do not.
 * Keyed on the callback, so a new lambda restarts the loop.
 */
internal fun Modifier.focusOnHover(onFocused: () -> Unit): Modifier =
    pointerInput(onFocused) {
        awaitPointerEventScope {
            while (true) {
                // This fires on every move event that no gesture took and runs until the
                // modifier leaves composition.
                val event = awaitPointerEvent(PointerEventPass.Final)
                if (event.type == PointerEventType.Move && event.changes.none { it.isConsumed }) {
                    onFocused()
                }
            }
        }
    }

/**
 * Chooses the grid width. Without fitting it is the available width capped at 500dp for up to five
 * columns or 560dp otherwise. With fitting, for example 30 items in 6 columns give 5 rows; a 400dp
 * height gives tiles of (400 - 24) / 5 = 75.2dp and a width of 75.2 × 6 + 30 = 481.2dp, then the
 * smallest of the three limits is taken.
 */
fun fittedGridWidth(
    maxWidth: Dp,
    maxHeight: Dp,
    columns: Int,
    itemCount: Int,
    fitEntireBox: Boolean = false
): Dp {
    val maximumBoxWidth = if (columns <= 5) 500.dp else 560.dp
    if (!fitEntireBox) return minOf(maxWidth, maximumBoxWidth)
    // Item and column counts are raised to at least 1, so an empty box counts as one row and a
    // zero column count cannot divide by zero.
    val rows = ceil(itemCount.coerceAtLeast(1).toDouble() / columns.coerceAtLeast(1)).toInt()
    val spacing = 6.dp
    // Width at which all rows of square tiles fit into the available height.
    val tileHeight = (maxHeight - spacing * (rows - 1)).coerceAtLeast(0.dp) / rows
    val boxHeightLimitedWidth = tileHeight * columns + spacing * (columns - 1)
    return minOf(maxWidth, maximumBoxWidth, boxHeightLimitedWidth)
}

// Decides whether the compact landscape chrome applies to a given window size.
fun useCompactLandscapeChrome(
    widthDp: Int,
    heightDp: Int,
    presentationActive: Boolean,
): Boolean =
    presentationActive || (widthDp > heightDp && heightDp <= 480)

/**
 * A menu row with an icon, a title and an optional description. It is highlighted when focused or
 * selected, with the same accent, and a disabled row dims its content and ignores clicks.
 */
@Composable
internal fun WorkspaceMenuEntry(
    title: String,
    icon: @Composable () -> Unit,
    closeAction: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
    enabled: Boolean = true,
    selected: Boolean = false,
) {
    // Tracks whether this row holds focus, so keyboard focus and the menu's own selection both
    // highlight it.
    var focused by remember { mutableStateOf(false) }
    val backgroundColor by animateColorAsState(
        targetValue = when {
            focused -> RenvaRoPalette.canvasAccent.copy(alpha = 0.20f)
            selected -> RenvaRoPalette.canvasAccent.copy(alpha = 0.20f)
            else -> Color.Transparent
        },
        label = "workspace menu focus"
    )
    val contentColor = if (enabled) {
        MaterialTheme.colorScheme.onBackground
    } else {
        MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f)
    }
    val shape = RoundedCornerShape(12.dp)
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = closeAction, enabled = enabled, role = Role.Button),
        shape = shape,
        color = backgroundColor,
        contentColor = contentColor,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null description draws no second line. A non-null one is cut to three lines
                // with an ellipsis.
                if (description != null) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

// One row of the Pokémon action popover: the label, and the reason a disabled action can't be
// used while that row is highlighted.
@Composable
private fun pokemonActionOptionContent(option: PokemonActionOption, checked: Boolean, foregroundColor: Color) {
    // A disabled option's label is drawn at 0.58 alpha, and the highlighted option is bold.
    Column(Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
        Text(
            option.label,
            color = if (option.enabled) foregroundColor else foregroundColor.copy(alpha = 0.58f),
            fontWeight = if (checked) FontWeight.Bold else FontWeight.Medium,
        )
        option.reason?.takeIf { checked && !option.enabled }?.let {
            Text(it, color = foregroundColor.copy(alpha = 0.72f), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// The symbols of the bulk selection buttons.
private enum class WorkspaceButtonSymbol { Start, Cancel }

/**
 * Maps each symbol to its icon; the content descriptions serve as the spoken labels of the
 * icon-only bulk buttons.
 */
@Composable
private fun WorkspaceButtonIcon(symbol: WorkspaceButtonSymbol) {
    when (symbol) {
        WorkspaceButtonSymbol.Start -> Icon(Icons.Default.Checklist, contentDescription = "Select several Pokémon")
        WorkspaceButtonSymbol.Cancel -> Icon(Icons.Default.Close, contentDescription = "Cancel bulk selection")
    }
}
