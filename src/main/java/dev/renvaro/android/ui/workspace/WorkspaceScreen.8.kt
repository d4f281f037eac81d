/*
 * Draws the workspace's chrome menu: a full-screen scrim with a scrollable panel of rows in the
 * top-right corner, built from fields on WorkspaceStore. Every row click, tap on the scrim and
 * handled key press goes through activate, which clears store.chromeMenuOpen and then runs a store
 * method or one of the screen callbacks. While store.pendingCount is above zero, the panel shows a
 * short list and returns early. Otherwise it shows the full set of rows. Keyboard and D-pad
 * presses move a highlight held in focusedTarget rather than moving real Compose focus. When the
 * menu opens, a keyed effect resets that highlight and requests focus on the sync row.
 * WorkspaceMenuEntry draws each row.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.renvaro.android.R
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Keeps all its state locally in remember slots. The caller owns opening and closing, through
 * store.chromeMenuOpen, which this overlay reads and clears.
 */
@Composable
private fun WorkspaceMenuOverlay(
    store: WorkspaceStore,
    onSettings: () -> Unit,
    onSync: () -> Unit,
    onNationalDex: () -> Unit,
    onEvents: () -> Unit,
    onGuide: () -> Unit,
    onSaves: () -> Unit,
    onBackups: () -> Unit,
) {
    // Starts on CLOSE, so the close row is highlighted until the open effect below moves the
    // highlight to SYNC.
    var focusedTarget by remember { mutableStateOf(WorkspaceMenuTarget.CLOSE) }
    // Only ever grows. Its value is how many focus-request effects the repeat loop composes, so
    // each increment adds one effect, and that effect requests focus when it first launches.
    var menuSeed by remember { mutableIntStateOf(0) }
    // Attached to the sync row, so a focus request always lands on that row, whatever
    // focusedTarget says.
    val menuRequester = remember { FocusRequester() }
    val cancelStagedLabel = stringResource(R.string.workspace_cancel_staged_gameplay)
    // Chooses between the two target lists and the two sets of rows. It is true whenever the store
    // holds at least one staged item.
    val minimalMenu = store.pendingCount > 0
    // Keyed on the boolean rather than on the count, so the list is rebuilt only when the pending
    // count crosses zero. A change from 2 to 5 staged items reuses the same list.
    val menuTargets = remember(minimalMenu) {
        if (minimalMenu) {
            listOf(
                WorkspaceMenuTarget.SYNC,
                WorkspaceMenuTarget.CANCEL_STAGED,
                WorkspaceMenuTarget.MESSAGE,
                WorkspaceMenuTarget.SETTINGS,
                WorkspaceMenuTarget.CLOSE,
            )
        } else {
            listOf(
                WorkspaceMenuTarget.SYNC,
                WorkspaceMenuTarget.CANCEL_STAGED,
                WorkspaceMenuTarget.SWAP,
                WorkspaceMenuTarget.REFRESH,
                WorkspaceMenuTarget.NATIONAL_DEX,
                WorkspaceMenuTarget.EVENTS,
                WorkspaceMenuTarget.GUIDE,
                WorkspaceMenuTarget.SAVES,
                WorkspaceMenuTarget.BACKUPS,
                WorkspaceMenuTarget.SETTINGS,
                WorkspaceMenuTarget.CLOSE,
            )
        }
    }

    // Clears the open flag before running the action. The menu is therefore dismissed even if the
    // action throws or opens another screen.
    fun closeThen(action: () -> Unit) {
        store.chromeMenuOpen = false
        action()
    }

    // The single dispatch point for clicks, keys and scrim taps. CLOSE is the only target that
    // closes the menu without running anything else.
    fun activate(target: WorkspaceMenuTarget) {
        when (target) {
            WorkspaceMenuTarget.SYNC -> closeThen(onSync)
            WorkspaceMenuTarget.CANCEL_STAGED -> closeThen(store::requestCancelPendingBatch)
            WorkspaceMenuTarget.MESSAGE -> closeThen(store::clearNotice)
            WorkspaceMenuTarget.SWAP -> closeThen(store::swapPaneOrDisplays)
            // Wrapped in a lambda because refresh takes an argument. A function reference would
            // not fit the () -> Unit parameter. Passing false leaves the catalog unreset.
            WorkspaceMenuTarget.REFRESH -> closeThen { store.refresh(resetCatalog = false) }
            WorkspaceMenuTarget.NATIONAL_DEX -> closeThen(onNationalDex)
            WorkspaceMenuTarget.EVENTS -> closeThen(onEvents)
            WorkspaceMenuTarget.GUIDE -> closeThen(onGuide)
            WorkspaceMenuTarget.SAVES -> closeThen(onSaves)
            WorkspaceMenuTarget.BACKUPS -> closeThen(onBackups)
            WorkspaceMenuTarget.SETTINGS -> closeThen(onSettings)
            WorkspaceMenuTarget.CLOSE -> store.chromeMenuOpen = false
        }
    }

    // Moves the key focus by the given step, clamped to the first and last targets.
    fun moveSelection(direction: Int) {
        // indexOf returns -1 when the highlight is not in the current list. For example, REFRESH
        // is highlighted when pending work appears and the list shrinks. The -1 is treated as
        // index 0, so Down then moves to index 1, which is CANCEL_STAGED.
        val currentIndex = menuTargets.indexOf(focusedTarget).coerceAtLeast(0)
        // A step past either end stays on the end target. In the five-entry list, index 4 plus 1
        // stays at 4, and index 0 minus 1 stays at 0.
        focusedTarget = menuTargets[(currentIndex + direction).coerceIn(menuTargets.indices)]
    }

    // Reset menu focus and request it per open so first Up/Down works
    // and D-pad Center can activate without mouse/touch pointer.
    LaunchedEffect(store.chromeMenuOpen) {
        // Nothing happens when the flag turns false, so focusedTarget and menuSeed keep their last
        // values until the next open.
        if (store.chromeMenuOpen) {
            // Initial highlight on open is SYNC, the entry that the focus request below focuses.
            focusedTarget = WorkspaceMenuTarget.SYNC
            // Adds one more focus-request effect to the repeat loop further down. Effects already
            // in that loop also relaunch whenever chromeMenuOpen changes while they stay composed.
            menuSeed++
        }
    }
    // The scrim fills the screen below the status bar. A tap anywhere on it that is not consumed
    // by the panel closes the menu.
    Surface(
        color = RenvaRoPalette.canvasOverlay,
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .pointerInput(Unit) { detectTapGestures { activate(WorkspaceMenuTarget.CLOSE) } }
    ) {
        // The panel is wrapped to its content and pinned to the top-end corner, 12 dp in from the
        // edges. Its width stays between 280 and 360 dp.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.background,
            tonalElevation = 8.dp,
            modifier = Modifier
                .wrapContentSize(Alignment.TopEnd)
                .padding(end = 12.dp, top = 12.dp)
                .widthIn(min = 280.dp, max = 360.dp)
                .pointerInput(Unit) { detectTapGestures { } }
        ) {
            // Scrolls vertically, so the eleven-row full menu stays reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Attached to every row, so whichever row holds real focus receives these keys
                // first. Only KeyDown is handled. Key-up and all unlisted keys return false and
                // pass on to the next handler.
                fun Modifier.bindOverlayShortcuts(): Modifier = onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Every handled key returns true to consume the event. Because the arrows are
                    // consumed, real Compose focus never moves off its row; only the focusedTarget
                    // highlight changes.
                    when (event.key) {
                        Key.DirectionUp, Key.DirectionLeft -> {
                            moveSelection(-1)
                            true
                        }
                        Key.DirectionDown, Key.DirectionRight -> {
                            moveSelection(1)
                            true
                        }
                        // Activates the highlighted target, not necessarily the row that holds
                        // real focus.
                        Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                            activate(focusedTarget)
                            true
                        }
                        // Escape, play/pause and Back all close the menu without running any other
                        // action.
                        Key.Escape, Key.MediaPlayPause -> {
                            activate(WorkspaceMenuTarget.CLOSE)
                            true
                        }
                        Key.Back -> {
                            activate(WorkspaceMenuTarget.CLOSE)
                            true
                        }
                        else -> false
                    }
                }

                // The close row is drawn first on screen, although CLOSE is the last entry in both
                // target lists that moveSelection walks.
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_close_menu),
                    icon = { CloseGlyph(modifier = Modifier.size(20.dp)) },
                    onClick = { activate(WorkspaceMenuTarget.CLOSE) },
                    highlighted = focusedTarget == WorkspaceMenuTarget.CLOSE,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                // Each launched effect calls requestFocus on the sync row's requester. Effects run
                // after the composition is applied, and by then the sync row below has attached
                // menuRequester.
                repeat(menuSeed) {
                    LaunchedEffect(store.chromeMenuOpen) { menuRequester.requestFocus() }
                }
                // In the title and icon, a nonzero pending count switches the label to the
                // checkpoint text and makes the glyph live.
                WorkspaceMenuEntry(
                    title = stringResource(
                        if (store.pendingCount > 0) {
                            R.string.workspace_checkpoint_desktop
                        } else {
                            R.string.workspace_synchronize_desktop
                        }
                    ),
                    icon = { SyncGlyph(modifier = Modifier.size(20.dp), live = store.pendingCount > 0) },
                    onClick = { activate(WorkspaceMenuTarget.SYNC) },
                    supportingText = if (store.pendingCount > 0) {
                        "${store.activeEndpointName ?: stringResource(R.string.workspace_selected_endpoint)} · ${store.pendingCount}"
                    } else {
                        // Falls back to the generic endpoint label when the store has no active
                        // endpoint name. With pending work, the count is appended: an endpoint
                        // named Desk with 3 pending items reads "Desk · 3".
                        store.activeEndpointName
                            ?: stringResource(R.string.workspace_selected_endpoint)
                    },
                    highlighted = focusedTarget == WorkspaceMenuTarget.SYNC,
                    modifier = Modifier.bindOverlayShortcuts().focusRequester(menuRequester),
                )
                // The short menu: cancel, message and settings rows follow, then the return ends
                // the Column content so none of the full-menu rows below are composed.
                if (store.pendingCount > 0) {
                    WorkspaceMenuEntry(
                        title = cancelStagedLabel,
                        icon = {
                            RestoreBackupGlyph(
                                modifier = Modifier.size(20.dp),
                                armed = focusedTarget == WorkspaceMenuTarget.CANCEL_STAGED,
                            )
                        },
                        onClick = { activate(WorkspaceMenuTarget.CANCEL_STAGED) },
                        supportingText = workspaceStateMessage(store.notice),
                        highlighted = focusedTarget == WorkspaceMenuTarget.CANCEL_STAGED,
                        modifier = Modifier.bindOverlayShortcuts(),
                    )
                    // Shows the store's current notice as its title. Activating it clears that
                    // notice through store.clearNotice.
                    WorkspaceMenuEntry(
                        title = workspaceStateMessage(store.notice),
                        icon = {
                            MessageCenterGlyph(
                                modifier = Modifier.size(20.dp),
                                armed = focusedTarget == WorkspaceMenuTarget.MESSAGE,
                            )
                        },
                        onClick = { activate(WorkspaceMenuTarget.MESSAGE) },
                        highlighted = focusedTarget == WorkspaceMenuTarget.MESSAGE,
                        modifier = Modifier.bindOverlayShortcuts(),
                    )
                    // The short menu's settings row. Its subtitle is the compact endpoint name
                    // when there is one, and otherwise the settings label itself.
                    WorkspaceMenuEntry(
                        title = stringResource(R.string.workspace_settings),
                        icon = {
                            SettingsGlyph(
                                modifier = Modifier.size(20.dp),
                                armed = focusedTarget == WorkspaceMenuTarget.SETTINGS,
                            )
                        },
                        onClick = { activate(WorkspaceMenuTarget.SETTINGS) },
                        supportingText = store.compactActiveEndpointName
                            ?: stringResource(R.string.workspace_settings),
                        highlighted = focusedTarget == WorkspaceMenuTarget.SETTINGS,
                        modifier = Modifier.bindOverlayShortcuts(),
                    )
                    // Returns from the Column's content lambda only. The outer composable and its
                    // Surfaces still finish normally.
                    return@Column
                }
                // Reached only when nothing is pending. The title reads as disable or enable
                // depending on store.storageActive.
                WorkspaceMenuEntry(
                    title = if (store.storageActive) {
                        stringResource(R.string.save_management_storage_menu_disable)
                    } else {
                        stringResource(R.string.save_management_storage_menu_enable)
                    },
                    icon = {
                        StorageManagementGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.CANCEL_STAGED,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.CANCEL_STAGED) },
                    supportingText = savesStorageSummary(store),
                    highlighted = focusedTarget == WorkspaceMenuTarget.CANCEL_STAGED,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_swap_panes_desktop),
                    icon = {
                        ReplaceDexGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.SWAP,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.SWAP) },
                    supportingText = stringResource(R.string.workspace_displays_desktop),
                    highlighted = focusedTarget == WorkspaceMenuTarget.SWAP,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                // The glyph spins while store.loading is true.
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_refresh_desktop),
                    icon = {
                        RefreshGlyph(
                            modifier = Modifier.size(20.dp),
                            spinning = store.loading,
                            armed = focusedTarget == WorkspaceMenuTarget.REFRESH,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.REFRESH) },
                    supportingText = stringResource(R.string.workspace_collections_desktop),
                    highlighted = focusedTarget == WorkspaceMenuTarget.REFRESH,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_national_dex_desktop),
                    icon = {
                        NationalDexGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.NATIONAL_DEX,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.NATIONAL_DEX) },
                    supportingText = store.trackableNationalDexName(),
                    highlighted = focusedTarget == WorkspaceMenuTarget.NATIONAL_DEX,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                // The glyph shows a loading state while the store holds a non-null event package
                // action id.
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_event_package),
                    icon = {
                        EventPackageGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.EVENTS,
                            loading = store.eventPackageActionPackageId != null,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.EVENTS) },
                    supportingText = eventsSummary(store),
                    highlighted = focusedTarget == WorkspaceMenuTarget.EVENTS,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_guide),
                    icon = {
                        GuideGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.GUIDE,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.GUIDE) },
                    supportingText = stringResource(R.string.workspace_guide_reopen),
                    highlighted = focusedTarget == WorkspaceMenuTarget.GUIDE,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_saves_management_desktop),
                    icon = {
                        SaveManagementGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.SAVES,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.SAVES) },
                    supportingText = savesTitle(store),
                    highlighted = focusedTarget == WorkspaceMenuTarget.SAVES,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_rapidpro_backups),
                    icon = {
                        RestoreBackupGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.BACKUPS,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.BACKUPS) },
                    supportingText = backupsTitle(store),
                    highlighted = focusedTarget == WorkspaceMenuTarget.BACKUPS,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
                // The full menu's settings row. Its subtitle comes from
                // sharedWorkspaceSettingsLabel rather than the compact endpoint name used in the
                // short menu.
                WorkspaceMenuEntry(
                    title = stringResource(R.string.workspace_settings),
                    icon = {
                        SettingsGlyph(
                            modifier = Modifier.size(20.dp),
                            armed = focusedTarget == WorkspaceMenuTarget.SETTINGS,
                        )
                    },
                    onClick = { activate(WorkspaceMenuTarget.SETTINGS) },
                    supportingText = sharedWorkspaceSettingsLabel(store),
                    highlighted = focusedTarget == WorkspaceMenuTarget.SETTINGS,
                    modifier = Modifier.bindOverlayShortcuts(),
                )
            }
        }
    }
}

/**
 * Draws one menu row: an icon, a bold title and an optional subtitle of up to three lines. The row
 * background is tinted when the row has real focus or when the caller marks it highlighted.
 */
@Composable
private fun WorkspaceMenuEntry(
    title: String,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    enabled: Boolean = true,
    highlighted: Boolean = false,
) {
    // Tracks real Compose focus for this row, separate from the caller's highlighted flag.
    var focused by remember { mutableStateOf(false) }
    // Real focus and the highlight give the same tint: the palette accent at 20% alpha. Otherwise
    // the background is transparent, and the change between the two is animated.
    val backgroundColor by animateColorAsState(
        targetValue = when {
            focused -> RenvaRoPalette.canvasAccent.copy(alpha = 0.20f)
            highlighted -> RenvaRoPalette.canvasAccent.copy(alpha = 0.20f)
            else -> Color.Transparent
        },
        label = "workspace menu focus"
    )
    // A disabled row keeps the theme's onBackground color at 45% alpha, so its text and icon look
    // faded.
    val contentColor = if (enabled) {
        MaterialTheme.colorScheme.onBackground
    } else {
        MaterialTheme.colorScheme.onBackground.copy(alpha = 0.45f)
    }
    val shape = RoundedCornerShape(12.dp)
    // The caller's modifier comes first, so its key handler and focus requester sit ahead of the
    // clickable, whose focus target they act on. onFocusChanged comes before clickable for the
    // same reason, so it reports that target's focus.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .clickable(onClick = onClick, enabled = enabled, role = Role.Button),
        shape = shape,
        color = backgroundColor,
        contentColor = contentColor,
    ) {
        // Icon and text columns sit 14 dp apart, centered vertically within the row's 52 dp
        // minimum height.
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            icon()
            // Takes the width left over after the icon, so long titles and subtitles wrap or
            // ellipsize instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null subtitle draws nothing, so the row holds only its title.
                if (supportingText != null) {
                    Text(
                        text = supportingText,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
