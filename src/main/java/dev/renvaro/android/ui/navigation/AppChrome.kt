/*
 * Draws the app's top bar, a slide-in app menu and a controller help overlay, all driven by state
 * and callbacks passed in from outside. The menu turns the page and display flags into a list of
 * entries and keeps one selected index. D-pad keys, the analog stick and taps move that index
 * through nextEnabledAppMenuIndex, and a chosen entry goes through activate to the matching
 * callback. The help overlay builds its rows with controllerHelpItems and scrolls rather than
 * selects. Each overlay requests focus when first shown so it gets key events, closes on system
 * back, and sits a full-screen dismiss layer behind a panel that absorbs its own taps.
 */
package dev.renvaro.android.ui.navigation

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CatchingPokemon
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.ui.ControllerAnalogNavigationEffect
import dev.renvaro.android.ui.ControllerAnalogScrollEffect
import dev.renvaro.android.ui.theme.RenvaRoPalette

import kotlinx.coroutines.launch

/**
 * Top bar for a destination page. The leading button appears only when navigation is non-null and
 * a menu or back callback is given; the help button appears only when onHelpClick is given.
 */
@Composable
fun RenvaRoDestinationBar(
    title: String,
    navigation: AppBarNavigation? = null,
    onMenuClick: (() -> Unit)? = null,
    onBackClick: (() -> Unit)? = null,
    onHelpClick: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = RenvaRoPalette.canvasDeep,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (navigation != null) {
                // The menu callback wins over back: if both are set, the button calls onMenuClick,
                // shows the Menu icon and is labelled "Open app menu", and onBackClick is never
                // called.
                val onNavigationClick = onMenuClick ?: onBackClick
                if (onNavigationClick != null) {
                    IconButton(onClick = onNavigationClick) {
                        Icon(
                            imageVector = if (onMenuClick != null) Icons.Default.Menu else Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = if (onMenuClick != null) "Open app menu" else "Back",
                        )
                    }
                }
            }
            // Weight 1f gives the title all width left after the buttons, so actions and help stay
            // pinned to the end; a long title is cut to one line with an ellipsis.
            Text(
                text = title,
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 8.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Caller-supplied actions go between the title and the help button, so help is always
            // the last item when present.
            actions()
            if (onHelpClick != null) {
                IconButton(onClick = onHelpClick) {
                    Icon(Icons.AutoMirrored.Filled.HelpOutline, contentDescription = "Page controls")
                }
            }
        }
    }
}

/**
 * Modal menu panel drawn over the whole screen. Closing is left to the caller through onDismiss;
 * picking an entry calls its callback but does not dismiss the menu here.
 */
@Composable
fun AppMenuOverlay(
    destination: AppDestination?,
    controller: ControllerAnalogScroll,
    syncEnabled: Boolean,
    hasPendingChanges: Boolean,
    cancelEnabled: Boolean,
    dualDisplayActive: Boolean,
    onDestination: (AppDestination) -> Unit,
    onSync: () -> Unit,
    onCancelPendingChanges: () -> Unit,
    onSwapScreens: () -> Unit,
    onReconnectDisplays: () -> Unit,
    onHelp: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is rebuilt whenever a flag that changes its rows changes. Its order is Sync,
    // optional cancel, every destination in menuOrder, optional swap, the displays entry, then
    // help. Only the sync and cancel entries are given an explicit enabled flag here.
    val entries = remember(destination, syncEnabled, hasPendingChanges, cancelEnabled, dualDisplayActive) {
        buildList {
            add(AppMenuEntry("sync", "Sync All", Icons.Default.Sync, AppMenuTarget.SYNC, syncEnabled))
            // Cancel is offered only on the MY_PC page while changes are pending; it is still
            // listed but disabled when cancelEnabled is false.
            if (destination == AppDestination.MY_PC && hasPendingChanges) {
                add(
                    AppMenuEntry(
                        "cancel-pending",
                        "Cancel staged changes",
                        Icons.Default.Cancel,
                        AppMenuTarget.CANCEL_PENDING,
                        cancelEnabled,
                    ),
                )
            }
            // Destination rows carry their AppDestination, which lets initialIndex find the
            // current page and lets activate know where to navigate.
            AppDestination.menuOrder.forEach { item ->
                add(AppMenuEntry(item.route, item.title, item.icon(), AppMenuTarget.DESTINATION, destination = item))
            }
            // Swapping screens is listed only when dual display is active and the user is on
            // MY_PC.
            if (dualDisplayActive && destination == AppDestination.MY_PC) {
                add(AppMenuEntry("swap-screens", "Swap Thor screens", Icons.Default.Devices, AppMenuTarget.SWAP_SCREENS))
            }
            // The displays entry is always present; only its title switches between reconnecting
            // and enabling dual screen.
            add(
                AppMenuEntry(
                    id = "displays",
                    title = if (dualDisplayActive) "Reconnect Thor screens" else "Enable Thor dual screen",
                    icon = Icons.Default.Devices,
                    target = AppMenuTarget.RECONNECT,
                ),
            )
            add(AppMenuEntry("help", "Page controls", Icons.AutoMirrored.Filled.HelpOutline, AppMenuTarget.HELP))
        }
    }
    // Starts the highlight on the first entry whose destination equals the current one; when no
    // entry matches, indexOfFirst gives -1, which is raised to 0, the first entry.
    val initialIndex = entries.indexOfFirst { it.destination == destination }.coerceAtLeast(0)
    // Keyed on entries and destination so the selection resets whenever the list is rebuilt. For
    // example, when the cancel row appears every later row shifts down by one, and an old index
    // would point at the wrong entry.
    var selectedIndex by remember(entries, destination) { mutableIntStateOf(initialIndex) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }

    // Every input path goes through here: the current selection plus a direction becomes the next
    // enabled index, so disabled rows are skipped.
    fun move(delta: Int) {
        selectedIndex = nextEnabledAppMenuIndex(selectedIndex, delta, entries.map { it.enabled })
    }

    // Analog stick steps reuse the same move as the D-pad, so both obey the same skipping and edge
    // rules.
    ControllerAnalogNavigationEffect(
        controller = controller,
        onStep = ::move,
    )
    // System back closes the menu instead of leaving the page beneath it.
    BackHandler(onBack = onDismiss)
    // Runs once on first composition; the focus requester sits on the same node as focusable and
    // onPreviewKeyEvent, so focus there is what routes D-pad keys into the menu.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    // Scrolls the list to keep the highlighted row visible. coerceIn throws on an empty range,
    // hence the isNotEmpty check, and it also clamps an index left over from a longer list.
    LaunchedEffect(selectedIndex, entries.size) {
        if (entries.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex.coerceIn(entries.indices))
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.48f))
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { event ->
                when (event.key) {
                    // Up and Down move only on KeyDown but return true for every event type, so
                    // their key-up events are also consumed and reach no other handler.
                    Key.DirectionUp -> {
                        if (event.type == KeyEventType.KeyDown) move(-1)
                        true
                    }
                    Key.DirectionDown -> {
                        if (event.type == KeyEventType.KeyDown) move(1)
                        true
                    }
                    // Left and Right are consumed and do nothing, so default focus movement does
                    // not act on them while the menu is open.
                    Key.DirectionLeft,
                    Key.DirectionRight -> true
                    // Confirm keys act on release and consume the press as well. getOrNull returns
                    // null for an index outside the list, and activate ignores null.
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter,
                        -> {
                        if (event.type == KeyEventType.KeyUp) {
                            activate(
                                entries.getOrNull(selectedIndex),
                                onSync,
                                onCancelPendingChanges,
                                onDestination,
                                onSwapScreens,
                                onReconnectDisplays,
                                onHelp,
                            )
                        }
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        // Full-screen click target behind the panel; a tap on the dimmed area outside the panel
        // closes the menu.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    onClickLabel = "Close app menu",
                    role = Role.Button,
                    onClick = onDismiss,
                ),
        )
        // Panel width is the smaller of 90% of the available width and 390dp: on a 360dp-wide
        // screen that is 324dp, and on a 600dp screen it is capped at 390dp.
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .width(minOf(maxWidth * 0.9f, 390.dp))
                .align(Alignment.TopStart)
                // Keeps taps on the panel from reaching the dismiss layer behind it.
                .pointerInput(Unit) { detectTapGestures { } },
            shape = RoundedCornerShape(topEnd = 22.dp, bottomEnd = 22.dp),
            color = RenvaRoPalette.canvasDeep,
            contentColor = MaterialTheme.colorScheme.onBackground,
            tonalElevation = 8.dp,
            shadowElevation = 16.dp,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "RenvaRo",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close app menu")
                    }
                }
                HorizontalDivider()
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // A tap first moves the highlight to the tapped row so the key and touch paths
                    // agree, then activates it. Disabled rows are not clickable and are drawn in
                    // the muted colour.
                    itemsIndexed(entries) { index, entry ->
                        val selected = index == selectedIndex
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                                .background(
                                    if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent,
                                    RoundedCornerShape(12.dp),
                                )
                                .clickable(enabled = entry.enabled) {
                                    selectedIndex = index
                                    activate(
                                        entry,
                                        onSync,
                                        onCancelPendingChanges,
                                        onDestination,
                                        onSwapScreens,
                                        onReconnectDisplays,
                                        onHelp,
                                    )
                                }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon is decorative because the row's title text follows it.
                            Icon(entry.icon, contentDescription = null)
                            Text(
                                text = entry.title,
                                color = if (entry.enabled) Color.Unspecified else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (selected) FontWeight.Bold else null,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the key path and the touch path, so both skip null and disabled entries the same way.
 * A DESTINATION entry with no destination does nothing.
 */
private fun activate(
    entry: AppMenuEntry?,
    onSync: () -> Unit,
    onCancelPendingChanges: () -> Unit,
    onDestination: (AppDestination) -> Unit,
    onSwapScreens: () -> Unit,
    onReconnectDisplays: () -> Unit,
    onHelp: () -> Unit,
) {
    if (entry == null || !entry.enabled) return
    when (entry.target) {
        AppMenuTarget.SYNC -> onSync()
        AppMenuTarget.CANCEL_PENDING -> onCancelPendingChanges()
        AppMenuTarget.DESTINATION -> entry.destination?.let(onDestination)
        AppMenuTarget.SWAP_SCREENS -> onSwapScreens()
        AppMenuTarget.RECONNECT -> onReconnectDisplays()
        AppMenuTarget.HELP -> onHelp()
    }
}

/**
 * Walks from the current index one row at a time in the direction of delta and returns the first
 * enabled index. Only the sign of delta matters, and there is no wrap-around: if no enabled row
 * lies that way, the current index is returned. With enabled [true, false, false, true], starting
 * at 0 with delta 1 checks 1 and 2, then returns 3; starting at 3 with delta 1 stays at 3.
 */
fun nextEnabledAppMenuIndex(
    selectedIndex: Int,
    delta: Int,
    enabled: List<Boolean>,
): Int {
    // An empty list has no valid index; returning 0 here also keeps coerceIn below from throwing
    // on an empty range.
    if (enabled.isEmpty()) return 0
    // Clamps a stale index, for example 7 with five entries becomes 4. A delta of 0 returns it as
    // is, even when that row is disabled.
    val current = selectedIndex.coerceIn(enabled.indices)
    if (delta == 0) return current
    val step = if (delta < 0) -1 else 1
    var index = current + step
    while (index in enabled.indices) {
        if (enabled[index]) return index
        index += step
    }
    return current
}

/**
 * Always starts with the same four general rows, then adds rows for the given page; a null
 * destination gets only the general rows. The dual-display hint is added only on MY_PC.
 */
fun controllerHelpItems(
    destination: AppDestination?,
    dualDisplayActive: Boolean,
): List<ControllerHelpItem> = buildList {
    add(ControllerHelpItem("D-pad / left stick", "Move between items or scroll the current page"))
    add(ControllerHelpItem("A", "Select, open, or confirm"))
    add(ControllerHelpItem("B", "Close the current view or go back"))
    add(ControllerHelpItem("Start", "Open the RenvaRo page menu"))
    when (destination) {
        AppDestination.MY_PC -> {
            add(ControllerHelpItem("Select", "Begin a box range; press Select or A again for bulk actions"))
            add(ControllerHelpItem("X", "Open or close Pokémon Overview"))
            add(ControllerHelpItem("L1 / R1", "Change the selected named Cloud or game box"))
            add(ControllerHelpItem("Y", "Change the selected game save"))
            if (dualDisplayActive) add(ControllerHelpItem("App menu", "Swap or reconnect the Thor screens"))
        }
        AppDestination.NATIONAL_DEX -> {
            add(ControllerHelpItem("Left / Right", "Move between filters and the Pokédex grid"))
            add(ControllerHelpItem("X", "Search by name or National Dex number"))
        }
        AppDestination.EVENTS -> {
            add(ControllerHelpItem("Left / Right", "Move between games and event distributions"))
            add(ControllerHelpItem("X", "Search the event catalog"))
        }
        AppDestination.GUIDES -> add(ControllerHelpItem("A", "Open a location or encounter summary"))
        AppDestination.GAME_SAVES -> add(ControllerHelpItem("A", "Manage the selected game save"))
        AppDestination.BACKUPS -> add(ControllerHelpItem("A", "Open the selected restore action"))
        AppDestination.SETTINGS -> add(ControllerHelpItem("A", "Change the selected setting"))
        null -> Unit
    }
}

/**
 * Modal help sheet listing controller controls for the current page, scrolled by the D-pad or the
 * analog stick.
 */
@Composable
fun ControllerHelpOverlay(
    destination: AppDestination?,
    controller: ControllerAnalogScroll,
    dualDisplayActive: Boolean,
    onReconnectDisplays: () -> Unit,
    onDismiss: () -> Unit,
) {
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    // Recomputed only when the page or the dual-display flag changes, not on every recomposition.
    val helpItems = remember(destination, dualDisplayActive) {
        controllerHelpItems(destination, dualDisplayActive)
    }
    // Here the analog stick scrolls the list state directly instead of moving a selection, since
    // help rows cannot be activated.
    ControllerAnalogScrollEffect(controller = controller, scrollableState = listState)
    BackHandler(onBack = onDismiss)
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.58f)),
        contentAlignment = Alignment.Center,
    ) {
        // Tapping anywhere on the dimmed area outside the panel closes the help overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onDismiss),
        )
        Surface(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth()
                .fillMaxHeight(0.9f)
                // Keeps taps on the panel from reaching the dismiss layer behind it.
                .pointerInput(Unit) { detectTapGestures { } },
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 16.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // Falls back to a generic heading when no destination is given.
                        Text(
                            text = destination?.let { "${it.title} controls" } ?: "RenvaRo controls",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = "Touch, D-pad, and controller shortcuts",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Cancel, contentDescription = "Close controls")
                    }
                }
                HorizontalDivider()
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .focusRequester(focusRequester)
                        .onPreviewKeyEvent { event ->
                            // D-pad up/down scrolls the help list one row at a time.
                            val step = when (event.key) {
                                Key.DirectionUp -> -1
                                Key.DirectionDown -> 1
                                else -> return@onPreviewKeyEvent false
                            }
                            if (event.type == KeyEventType.KeyDown && helpItems.isNotEmpty()) {
                                scope.launch {
                                    // Steps from the first visible row, since this list has no
                                    // selection. Going up from row 0 gives -1, which is clamped
                                    // back to 0, so the list stays at the top.
                                    val target = (listState.firstVisibleItemIndex + step).coerceIn(helpItems.indices)
                                    listState.animateScrollToItem(target)
                                }
                            }
                            // Up and Down are consumed for both key-down and key-up events; every
                            // other key is passed on unhandled.
                            true
                        }
                        .focusable(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    items(helpItems) { item ->
                        Surface(
                            shape = RoundedCornerShape(10.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerLow,
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 11.dp, vertical = 8.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Text(
                                    text = item.control,
                                    modifier = Modifier.width(118.dp),
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(
                                    text = item.action,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 3,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The reconnect button is shown whether or not dual display is active.
                    TextButton(onClick = onReconnectDisplays) { Text("Reconnect Thor screens") }
                    Button(onClick = onDismiss) { Text("Close") }
                }
            }
        }
    }
}

/**
 * Picks the menu icon for each destination. The when has a branch for every value and no else, so
 * the compiler will require a new branch here for any added destination.
 */
private fun AppDestination.icon(): ImageVector =
    when (this) {
        AppDestination.MY_PC -> Icons.Default.Cloud
        AppDestination.NATIONAL_DEX -> Icons.Default.CatchingPokemon
        AppDestination.EVENTS -> Icons.Default.CardGiftcard
        AppDestination.GUIDES -> Icons.Default.Map
        AppDestination.GAME_SAVES -> Icons.Default.FolderOpen
        AppDestination.BACKUPS -> Icons.Default.Backup
        AppDestination.SETTINGS -> Icons.Default.Settings
    }
