/*
 * Builds the Compose UI for browsing a linked save's event distributions. EventsRoute collects the
 * event store's, workspace's and guide's state flows, pushes workspace changes into the store, and
 * lays out a game picker beside the event list, with at most one overlay on top. User actions go
 * back to the store (openSearch, refresh, requestStage, openEventDetails and the close calls), and
 * the screen recomposes from the store's state. When dual display is active, EventsRoute and
 * EventsPresentation call dualEventWindow with the same list, selection and window start: the
 * upper screen takes `.upper` and the lower screen takes `.lower`. The row, game-choice,
 * empty-state and details pieces are internal building blocks shared by the list and overlay code.
 */
package dev.renvaro.android.events

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.guide.GuideStore
import dev.renvaro.android.network.EventDeliveryMethod
import dev.renvaro.android.network.EventDistribution
import dev.renvaro.android.network.EventRewardKind
import dev.renvaro.android.network.PcGame
import dev.renvaro.android.ui.ControllerAnalogScrollEffect
import dev.renvaro.android.ui.RequestInitialControllerFocus
import dev.renvaro.android.ui.controllerFocusRing
import dev.renvaro.android.ui.navigation.AppBarNavigation
import dev.renvaro.android.ui.navigation.RenvaRoDestinationBar
import dev.renvaro.android.ui.theme.RenvaRoPalette
import dev.renvaro.android.ui.theme.RenvaRoTheme
import dev.renvaro.android.ui.theme.renvaRoGradients
import dev.renvaro.android.workspace.WorkspaceStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * The Events screen: the linked saves (a rail, or a compact picker row on narrow screens), the
 * selected save's events five rows a screen, and the search, details and direct-confirmation
 * overlays. While the second display shows Events, the list there continues this one.
 */
@Composable
fun EventsRoute(
    store: EventStore,
    workspace: WorkspaceStore,
    guide: GuideStore,
    controllerScroll: ControllerAnalogScroll,
    onBack: () -> Unit,
    onPreviewSync: () -> Unit,
    onOpenMenu: () -> Unit,
    onOpenHelp: () -> Unit,
) {
    // Each of the three flows is collected as Compose state, so any emission from the store,
    // workspace or guide recomposes the whole route.
    val events by store.state.collectAsState()
    val workspaceState by workspace.state.collectAsState()
    val guideState by guide.state.collectAsState()
    // Feeds the store the workspace's games and pending batch; no catalog is loaded while My PC is
    // in the middle of a mutation.
    LaunchedEffect(store, workspace) {
        // Pairing the workspace with its mutating flag and applying distinctUntilChanged means
        // updateWorkspace runs only when either value changes. For example, mutating going from
        // true to false with the same workspace re-emits with loadCatalog = true, so the catalog
        // loads once the mutation ends. A null workspace sends an empty game list and a null
        // batch.
        workspace.state
            .map { it.workspace to it.mutating }
            .distinctUntilChanged()
            .collect { (pc, mutating) ->
                store.updateWorkspace(pc?.games.orEmpty(), pc?.pendingBatch, loadCatalog = !mutating)
            }
    }
    // The disposal result that EventsRouteDisposable returns runs when the route leaves
    // composition or when a different store instance is passed in.
    DisposableEffect(store) { EventsRouteDisposable(store) }
    // The lower screen continues the list only while it presents Events rather than the pinned guide.
    val dualDisplay = workspaceState.presentationActive && !guideState.lowerDisplayOnly
    // Back is intercepted only while a controller modal is active. It closes the topmost overlay
    // using the same precedence as the overlay `when` below: direct confirmation first, then
    // details, then search. Without a modal, back is not handled here; the bar's back button calls
    // onBack.
    BackHandler(enabled = events.controllerModalActive) {
        when {
            events.pendingDirectEventId != null -> store.cancelDirectConfirmation()
            events.detailsEventId != null -> store.closeDetails()
            else -> store.closeSearch()
        }
    }
    // Computed once per recomposition and handed to both layouts, so the compact and wide bodies
    // window the same list.
    val visible = events.visibleEvents()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.renvaRoGradients.background),
    ) {
        RenvaRoDestinationBar(
            title = "Events",
            navigation = AppBarNavigation.MENU,
            onMenuClick = onOpenMenu,
            onBackClick = onBack,
        ) {
            // Search, refresh and Sync All are disabled while staging is in progress. Help stays
            // enabled.
            IconButton(onClick = store::openSearch, enabled = !events.staging) {
                Icon(Icons.Outlined.Search, contentDescription = "Search events", tint = RenvaRoPalette.canvasAccent)
            }
            // During a load the refresh button is replaced by a spinner, so refresh cannot be
            // pressed again until loading ends.
            if (events.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(8.dp).size(24.dp), color = RenvaRoPalette.canvasAccent, strokeWidth = 2.dp)
            } else {
                IconButton(onClick = store::refresh, enabled = !events.staging) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "Refresh events", tint = RenvaRoPalette.canvasAccent)
                }
            }
            TextButton(onClick = onPreviewSync, enabled = !events.staging) {
                Icon(Icons.Outlined.Sync, contentDescription = null, tint = RenvaRoPalette.canvasAccent)
                Text("Sync All", color = RenvaRoPalette.canvasAccent, modifier = Modifier.padding(start = 6.dp))
            }
            TextButton(onClick = onOpenHelp) { Text("Help", color = RenvaRoPalette.canvasAccent) }
        }
        // An error takes precedence over a notice. Only one banner is shown, and its close button
        // calls clearMessage.
        val message = events.error ?: events.notice
        if (message != null) {
            EventMessage(message, events.error != null, store::clearMessage)
        }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // The layout switches at 600dp. A 411dp-wide window gets the horizontal picker row
            // over the list; an 800dp window gets the 240dp rail beside it.
            val compact = maxWidth < 600.dp
            // A single body lambda serves both layouts, so the list always gets the same state and
            // callbacks and only the modifier differs.
            val body = @Composable { modifier: Modifier ->
                val shown = if (dualDisplay) {
                    // In dual display only the upper part of the window is drawn here.
                    // EventsPresentation calls dualEventWindow with identical arguments and takes
                    // `.lower`, so the two screens split one list without overlap decided here.
                    dualEventWindow(visible, events.selectedEventId, windowStart = events.eventWindowStart).upper
                } else {
                    visible
                }
                EventsBody(events, shown, store, compact, dualDisplay, controllerScroll, modifier)
            }
            if (compact) {
                Column(Modifier.fillMaxSize()) {
                    val gameListState = rememberLazyListState()
                    // indexOfFirst returns -1 when no game is selected or the selected id is not
                    // in the list. coerceAtLeast(0) turns that into index 0.
                    ScrollToSelectedGame(gameListState, events.games.indexOfFirst { it.id == events.selectedGameId }.coerceAtLeast(0))
                    LazyRow(
                        state = gameListState,
                        contentPadding = PaddingValues(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Items are keyed by game id so each chip keeps its identity when the list
                        // changes. LazyRow requires these ids to be unique.
                        items(events.games.size, key = { events.games[it].id }) { index ->
                            CompactGamePickerItem(events.games, index, events, store)
                        }
                    }
                    // With no linked games the picker row is empty, so this hint fills the space
                    // beneath it, above the body.
                    if (events.games.isEmpty()) EmptyEvents("Link and sync a game save first.", Modifier.fillMaxWidth().padding(16.dp))
                    body(Modifier.fillMaxSize())
                }
            } else {
                Row(Modifier.fillMaxSize()) {
                    Box(Modifier.width(240.dp).fillMaxHeight()) {
                        // The rail takes part in controller navigation only in dual display. It
                        // draws its focus state when the controller zone is GAMES.
                        EventGameRail(
                            state = events,
                            controllerNavigationActive = dualDisplay,
                            controllerFocused = events.controllerZone == EventControllerZone.GAMES,
                            store = store,
                        )
                    }
                    // weight(1f) gives the list all the width left after the fixed 240dp rail.
                    body(Modifier.weight(1f).fillMaxHeight())
                }
            }
        }
    }
    val details = events.detailsEvent
    // Resolved against the loaded catalog. If the catalog is null or holds no event with that id,
    // no confirmation overlay is shown even though a pending id is set.
    val pendingDirect = events.catalog?.events?.firstOrNull { it.id == events.pendingDirectEventId }
    when {
        // Only one overlay is composed at a time: a pending direct confirmation wins over details,
        // and details win over search.
        pendingDirect != null -> EventModal {
            // remember keeps one FocusRequester across recompositions, so the initial controller
            // focus request always targets the same Cancel control.
            val cancelFocus = remember { FocusRequester() }
            RequestInitialControllerFocus(cancelFocus)
            val catalog = events.catalog
            // Box and slot are held zero-based and shown one-based. destinationBox 0 with
            // destinationSlot 4 reads "Box 1, slot 5". If either is null, the generic
            // first-empty-slot text is used instead.
            val destination = if (catalog?.destinationBox != null && catalog.destinationSlot != null) {
                "Box ${catalog.destinationBox + 1}, slot ${catalog.destinationSlot + 1}"
            } else {
                "the first empty Box slot"
            }
            DirectConfirmationOverlayContent(pendingDirect, events, destination, store, cancelFocus)
        }
        details != null -> EventModal {
            val stageFocus = remember { FocusRequester() }
            RequestInitialControllerFocus(stageFocus)
            EventDetailsOverlayContent(events, details, store, stageFocus, controllerScroll)
        }
        events.searchOpen -> EventModal {
            val fieldFocus = remember { FocusRequester() }
            RequestInitialControllerFocus(fieldFocus)
            // The current software keyboard controller may be null. It is passed through as is.
            EventSearchOverlayContent(events, store, fieldFocus, LocalSoftwareKeyboardController.current)
        }
    }
}

/**
 * Picks exactly one state, checked in order: no game selected, game not ready, first load, no
 * catalog, nothing to show, and finally the list itself. Because of this order, a not-ready game
 * shows its reason even while a catalog is loading.
 */
@Composable
private fun EventsBody(
    events: EventUiState,
    shown: List<EventDistribution>,
    store: EventStore,
    compact: Boolean,
    dualDisplay: Boolean,
    controllerScroll: ControllerAnalogScroll,
    modifier: Modifier,
) {
    Box(modifier.padding(7.dp)) {
        val game = events.selectedGame
        when {
            game == null -> EmptyEvents("Link and sync a game save first.", Modifier.fillMaxSize())
            // The message falls back in three steps: the store's error, then the game's
            // unavailable reason, then a prompt to sync that game once.
            !game.ready -> EmptyEvents(
                events.error ?: game.unavailableReason ?: "Sync ${game.displayName} once before browsing its events.",
                Modifier.fillMaxSize(),
            )
            // The centred spinner appears only before any catalog exists. A reload with a catalog
            // already present keeps the old list visible, and only the bar shows the spinner.
            events.loading && events.catalog == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = RenvaRoPalette.canvasAccent)
            }
            events.catalog == null -> EmptyEvents(events.error ?: "Refresh to load this save's events.", Modifier.fillMaxSize())
            // Which message appears depends on whether the query is blank. The query is trimmed
            // only for display.
            shown.isEmpty() -> EmptyEvents(
                if (events.query.isBlank()) "No events are available for ${game.displayName}." else "No events match \"${events.query.trim()}\".",
                Modifier.fillMaxSize(),
            )
            else -> {
                val listState = rememberLazyListState()
                // This is -1 when the selected event is not in `shown`, for example when in dual
                // display it lies in the lower screen's part of the window.
                val selectedIndex = shown.indexOfFirst { it.id == events.selectedEventId }
                // Keeps the controller selection on screen.
                LaunchedEffect(selectedIndex) {
                    // The effect reruns only when the index changes. With five rows a screen,
                    // first = 3 and selectedIndex = 9: since 9 ≥ 8 the list scrolls to 9 − 5 + 1 =
                    // 5, putting the selection on the last visible row. With selectedIndex = 1, it
                    // scrolls to 1 so the selection sits on the top row.
                    if (selectedIndex < 0) return@LaunchedEffect
                    val first = listState.firstVisibleItemIndex
                    if (selectedIndex < first) listState.scrollToItem(selectedIndex)
                    else if (selectedIndex >= first + EVENT_ROWS_PER_SCREEN) listState.scrollToItem(selectedIndex - EVENT_ROWS_PER_SCREEN + 1)
                }
                // Analog stick scrolling of the list is turned off while a modal is open, so the
                // stick does not move the list behind an overlay.
                ControllerAnalogScrollEffect(controller = controllerScroll, enabled = !events.controllerModalActive, scrollableState = listState)
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    // EventListContent returns a lambda that is invoked with this
                    // BoxWithConstraints scope, so it can read the measured constraints. Rows here
                    // are always interactive.
                    EventListContent(EVENT_ROWS_PER_SCREEN, events, shown, store, true, compact, dualDisplay, listState)(this)
                }
            }
        }
    }
}

/**
 * The banner's background and text colours both switch on the error flag, giving danger colours
 * for errors and cream for notices.
 */
@Composable
private fun EventMessage(message: String, error: Boolean, onDismiss: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(10.dp),
        color = if (error) RenvaRoPalette.dangerBackground else RenvaRoPalette.cream,
        contentColor = if (error) RenvaRoPalette.dangerText else RenvaRoPalette.text,
    ) {
        Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the text take the remaining width and wrap, keeping the dismiss
            // button at the row's end for long messages.
            Text(message, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Outlined.Close, contentDescription = "Dismiss message") }
        }
    }
}

/** A centred panel over a backdrop that swallows touches. */
@Composable
private fun EventModal(content: @Composable () -> Unit) {
    // The Unit key installs ModalBackdropPointerHandler once for the backdrop's lifetime. The ink
    // colour at 0.6 alpha dims the screen behind the panel.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RenvaRoPalette.ink.copy(alpha = 0.6f))
            .pointerInput(Unit, ModalBackdropPointerHandler),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is capped at 560dp wide with a 16dp margin, so it stays centred and clear of
        // the edges on wide displays.
        Surface(
            modifier = Modifier.widthIn(max = 560.dp).padding(16.dp),
            shape = RoundedCornerShape(18.dp),
            color = MaterialTheme.colorScheme.surface,
            contentColor = MaterialTheme.colorScheme.onSurface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
        ) { content() }
    }
}

/** The lower screen's Events page: the rows that continue the upper screen's list. */
@Composable
fun EventsPresentation(
    events: EventStore,
    enabled: Boolean,
    blockedMessage: String,
) {
    // Reads the same store state as the upper screen, so selection, query and window start stay in
    // step across both displays.
    val state by events.state.collectAsState()
    RenvaRoTheme {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.renvaRoGradients.background)
                .padding(7.dp),
        ) {
            // Uses the same inputs as the upper screen's call, so `.lower` holds exactly the rows
            // that follow the upper screen's part.
            val lower = dualEventWindow(state.visibleEvents(), state.selectedEventId, windowStart = state.eventWindowStart).lower
            when {
                // Checked in order: a disabled display shows the caller's blocked message first,
                // then a missing catalog, then a window with nothing past the upper screen.
                !enabled -> EmptyEvents(blockedMessage, Modifier.fillMaxSize())
                state.catalog == null -> EmptyEvents("Open Events on the upper screen to browse a save's events.", Modifier.fillMaxSize())
                lower.isEmpty() -> EmptyEvents("The list continues here past five events.", Modifier.fillMaxSize())
                else -> BoxWithConstraints(Modifier.fillMaxSize()) {
                    // `enabled` is always true in this branch. Rows use the non-compact layout
                    // with controller navigation on, and the list state is remembered here rather
                    // than shared with the upper screen.
                    EventListContent(EVENT_ROWS_PER_SCREEN, state, lower, events, enabled, false, true, rememberLazyListState())(this)
                }
            }
        }
    }
}

/**
 * One item per event, keyed by id. Spacing comes from the caller, and a null rowHeight is passed
 * through to each item unchanged.
 */
@Composable
internal fun EventLazyList(
    state: EventUiState,
    events: List<EventDistribution>,
    store: EventStore,
    interactive: Boolean,
    compact: Boolean,
    controllerNavigationActive: Boolean,
    listState: LazyListState,
    spacing: Dp,
    rowHeight: Dp?,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier, state = listState, verticalArrangement = Arrangement.spacedBy(spacing)) {
        items(events.size, key = { events[it].id }) { index ->
            EventItemContent(events, state, controllerNavigationActive, interactive, compact, rowHeight, store)(this, index)
        }
    }
}

/** Tapping a row opens that event's details. */
internal fun EventRowAction(store: EventStore, event: EventDistribution): () -> Unit = { store.openEventDetails(event.id) }

/**
 * Selection and controller focus are independent. Selection changes the fill colour and focus adds
 * a 2dp border, so a row can show either, both or neither.
 */
@Composable
internal fun EventRow(
    event: EventDistribution,
    controllerFocused: Boolean,
    controllerSelected: Boolean,
    staged: Boolean,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onAction: () -> Unit,
) {
    Surface(
        onClick = onAction,
        enabled = enabled,
        modifier = modifier.fillMaxWidth().controllerFocusRing(RoundedCornerShape(12.dp), enabled),
        shape = RoundedCornerShape(12.dp),
        color = if (controllerSelected) RenvaRoPalette.surfaceBlue else RenvaRoPalette.panel,
        contentColor = RenvaRoPalette.text,
        border = if (controllerFocused) BorderStroke(2.dp, RenvaRoPalette.selected) else null,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = if (compact) 4.dp else 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(Modifier.weight(1f)) {
                Text(event.distribution, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(eventRewardName(event), deliveryLabel(event.deliveryMethod), event.originGame).joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = RenvaRoPalette.muted,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The blocked reason appears only on non-compact rows that cannot be staged.
                // orEmpty turns a missing reason into empty text.
                if (!compact && !event.canStage) {
                    Text(event.blockedReason.orEmpty(), style = MaterialTheme.typography.bodySmall, color = RenvaRoPalette.warningText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            if (staged) {
                Text("Staged", color = RenvaRoPalette.green, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The `when` is exhaustive over the enum, so adding a delivery method fails to compile until it is
 * given a label here.
 */
private fun deliveryLabel(method: EventDeliveryMethod): String = when (method) {
    EventDeliveryMethod.WONDER_CARD -> "Wonder Card"
    EventDeliveryMethod.IN_GAME_GIFT -> "In-game gift"
    EventDeliveryMethod.DIRECT_POKEMON -> "Direct Pokémon"
}

/** The Pokémon (with its form) or the rewards an event gives. */
internal fun eventRewardName(event: EventDistribution): String =
    if (event.rewardKind == EventRewardKind.POKEMON) {
        // A null or blank form name is dropped. A species "Mew" with form "" gives "Mew". A null
        // species leaves just the form name, or an empty string if that is missing too.
        listOfNotNull(event.speciesName, event.formName?.takeIf(String::isNotBlank)).joinToString(" ")
    } else {
        // Quantities above one get a prefix: rewards (2, "Berry") and (1, "Ball") give "2 × Berry,
        // Ball". An empty rewards list gives a blank string, which falls back to itemName, or ""
        // if that is null.
        event.rewards.joinToString(", ") { if (it.quantity > 1) "${it.quantity} × ${it.name}" else it.name }
            .ifBlank { event.itemName.orEmpty() }
    }

@Composable
internal fun GameChoice(
    game: PcGame,
    selected: Boolean,
    focused: Boolean,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Same pattern as EventRow: the `selected` flag changes the fill and `focused` adds a 2dp
    // border.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.controllerFocusRing(RoundedCornerShape(10.dp), enabled),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) RenvaRoPalette.surfaceBlue else RenvaRoPalette.panel,
        contentColor = RenvaRoPalette.text,
        border = if (focused) BorderStroke(2.dp, RenvaRoPalette.selected) else null,
    ) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
            Text(game.displayName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                if (game.ready) "Generation ${game.generation}" else game.unavailableReason ?: "Sync required",
                style = MaterialTheme.typography.bodySmall,
                color = RenvaRoPalette.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
internal fun EmptyEvents(message: String, modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(message, color = RenvaRoPalette.canvasText, textAlign = TextAlign.Center, modifier = Modifier.padding(16.dp))
    }
}

@Composable
internal fun EventDetails(
    state: EventUiState,
    event: EventDistribution,
    store: EventStore,
    stageFocus: FocusRequester,
    controllerAnalogScroll: ControllerAnalogScroll,
    onClose: () -> Unit,
) {
    // The analog stick always scrolls this details column. This effect has no `enabled` flag
    // because the column is itself the overlay content.
    val scroll = rememberScrollState()
    ControllerAnalogScrollEffect(controller = controllerAnalogScroll, scrollableState = scroll)
    // Computed once per composition. A non-null reason both shows the danger line and disables the
    // stage button.
    val blocked = state.stageBlockedReason(event)
    Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(event.distribution, modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close event details") }
        }
        // weight(1f, fill = false) lets long details shrink and scroll so the title and buttons
        // stay inside the modal, while short details take only the height they need.
        Column(Modifier.weight(1f, fill = false).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("${eventRewardName(event)} · ${deliveryLabel(event.deliveryMethod)}", fontWeight = FontWeight.SemiBold)
            // listOfNotNull drops every field the event lacks. Moves are shown only when the list
            // is non-empty.
            listOfNotNull(
                event.originalTrainer?.let { "OT: $it" },
                event.level?.let { "Level $it" },
                event.heldItemName?.let { "Held item: $it" },
                event.moves.takeIf { it.isNotEmpty() }?.joinToString(", ", prefix = "Moves: "),
                event.cardId?.let { "Card #$it" },
                listOfNotNull(event.format, event.language, event.originGame).joinToString(" · "),
            ).forEach { Text(it) }
            // Claim steps are numbered from 1.
            event.claimInstructions.forEachIndexed { index, step -> Text("${index + 1}. $step") }
        }
        if (blocked != null) {
            Text(blocked, color = RenvaRoPalette.dangerText, fontWeight = FontWeight.SemiBold)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
            OutlinedButton(onClick = onClose) { Text("Close") }
            // The stage button is enabled only when nothing blocks staging. When enabled, it also
            // draws the controller focus ring and is the target that RequestInitialControllerFocus
            // focuses first.
            Button(
                onClick = store::requestStage,
                enabled = blocked == null,
                modifier = Modifier.focusRequester(stageFocus).controllerFocusRing(MaterialTheme.shapes.small, blocked == null),
            ) {
                Text(
                    when {
                        // The staging label wins over the direct-generation label. A
                        // direct-Pokémon event asks for review instead of saying it will be
                        // staged.
                        state.staging -> "Staging…"
                        event.deliveryMethod == EventDeliveryMethod.DIRECT_POKEMON -> "Review direct generation"
                        else -> "Stage for Sync All"
                    },
                )
            }
        }
    }
}

/**
 * These small pieces supply the search overlay's back icon, field label, leading icon and button
 * labels.
 */
@Composable
internal fun EventSearchBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search")
}

@Composable
internal fun EventSearchFieldLabel() {
    Text("Species, title, trainer, item, move, card…")
}

@Composable
internal fun EventSearchLeadingIcon() {
    Icon(Icons.Outlined.Search, contentDescription = null)
}

@Composable
internal fun EventSearchClearLabel() {
    Text("Clear")
}

@Composable
internal fun EventSearchCloseLabel() {
    Text("Done")
}
