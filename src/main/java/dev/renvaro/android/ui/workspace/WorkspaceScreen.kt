package dev.renvaro.android.ui.workspace

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dev.renvaro.android.guide.GuideStore
import dev.renvaro.android.ui.theme.RenvaRoTheme
import dev.renvaro.android.workspace.WorkspaceStore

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
    val state by store.state.collectAsState()
    // Keyed on store, so refresh runs once when this route enters composition and again only if a
    // different store instance is passed; ordinary recompositions never re-trigger it.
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
 * With no onOpenMenu given, opening the menu hides the guide from the lower display instead of
 * navigating.
 */
@Composable
fun WorkspacePresentation(
    store: WorkspaceStore,
    guide: GuideStore,
    onOpenMenu: () -> Unit = guide::hideFromLowerDisplay,
    showLowerOverlay: Boolean = true,
    lowerOverlayTitle: String? = null,
) {
    val state by store.state.collectAsState()
    val guideState by guide.state.collectAsState()
    // Applies the theme here because this content is wrapped in RenvaRoTheme itself rather than
    // relying on an enclosing one.
    RenvaRoTheme {
        WorkspacePresentationContent(
            store = store,
            guide = guide,
            onOpenMenu = onOpenMenu,
            showLowerOverlay = showLowerOverlay,
            lowerOverlayTitle = lowerOverlayTitle,
            state = state,
            guideState = guideState,
        )
    }
}

private const val DRAG_LABEL = "RenvaRo Pokémon"
