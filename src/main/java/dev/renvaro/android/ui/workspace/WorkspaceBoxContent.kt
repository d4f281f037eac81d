/*
 * Lays out the workspace inside a BoxWithConstraints. The box's maximum width and height,
 * truncated to whole dp, plus the presentation flag go to workspaceLayout, and the chosen layout
 * decides two things: how the panes are arranged and which panes WorkspaceDialogs may treat as
 * visible. When primaryShowsOverview is set, the overview takes the place of every pane
 * arrangement, but the layout still sets the dialog panes. Dialogs and the busy overlay are
 * emitted last, after whichever content branch ran.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.renvaro.android.workspace.WorkspaceLayout
import dev.renvaro.android.workspace.WorkspacePane
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState
import dev.renvaro.android.workspace.workspaceLayout

// BoxWithConstraints body: picks the layout from the available size and renders panes, dialogs and the busy overlay.
internal class WorkspaceBoxContent(
    private val state: WorkspaceUiState,
    private val store: WorkspaceStore,
    private val primaryShowsOverview: Boolean,
    private val compactLandscapeChrome: Boolean,
    private val onManageSaves: () -> Unit,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // toInt truncates, so a 599.9dp box is passed as 599.
        val layout =
            workspaceLayout(
                widthDp = boxScope.maxWidth.value.toInt(),
                heightDp = boxScope.maxHeight.value.toInt(),
                presentationActive = state.presentationActive,
            )
        // SIDE_BY_SIDE, STACKED and PRESENTATION allow dialogs for every pane. SINGLE_PANE passes
        // only state.activePane, so dialogs for the hidden pane are not listed as visible.
        val activeDialogPanes =
            when (layout) {
                WorkspaceLayout.SIDE_BY_SIDE,
                WorkspaceLayout.STACKED,
                WorkspaceLayout.PRESENTATION,
                -> WorkspacePane.entries.toSet()
                WorkspaceLayout.SINGLE_PANE -> setOf(state.activePane)
            }
        // The layout chosen above is ignored for content on this branch. It still sets
        // activeDialogPanes.
        if (primaryShowsOverview) {
            // The overview draws no action popover while presentation is active.
            WorkspaceOverviewContent(
                state = state,
                store = store,
                showDetails = compactLandscapeChrome,
                includeActionMenu = !state.presentationActive,
            )
        } else {
            when (layout) {
                WorkspaceLayout.SINGLE_PANE -> SinglePaneWorkspace(state = state, store = store, onManageSaves = onManageSaves)
                // Only state.primaryPane is drawn here, filling the whole box with fitEntireBox
                // set.
                WorkspaceLayout.PRESENTATION -> {
                    WorkspacePaneContent(
                        pane = state.primaryPane,
                        state = state,
                        store = store,
                        onManageSaves = onManageSaves,
                        modifier = Modifier.fillMaxSize(),
                        fitEntireBox = true,
                    )
                }
                WorkspaceLayout.SIDE_BY_SIDE -> {
                    // The weights split the width left after the 12dp gap. An 812dp box leaves
                    // 800dp, so CLOUD gets about 352dp and GAME about 448dp.
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // CLOUD is emitted first, so it sits on the left.
                        WorkspacePaneContent(
                            pane = WorkspacePane.CLOUD,
                            state = state,
                            store = store,
                            onManageSaves = onManageSaves,
                            modifier = Modifier.weight(0.44f).fillMaxHeight(),
                        )
                        WorkspacePaneContent(
                            pane = WorkspacePane.GAME,
                            state = state,
                            store = store,
                            onManageSaves = onManageSaves,
                            modifier = Modifier.weight(0.56f).fillMaxHeight(),
                        )
                    }
                }
                WorkspaceLayout.STACKED -> {
                    // The equal weights split the height left after the 12dp gap evenly, with
                    // CLOUD above GAME.
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        WorkspacePaneContent(
                            pane = WorkspacePane.CLOUD,
                            state = state,
                            store = store,
                            onManageSaves = onManageSaves,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                        WorkspacePaneContent(
                            pane = WorkspacePane.GAME,
                            state = state,
                            store = store,
                            onManageSaves = onManageSaves,
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        )
                    }
                }
            }
        }
        // The dialogs run after the content on every branch, including the overview branch.
        WorkspaceDialogs(
            state = state,
            store = store,
            visiblePanes = activeDialogPanes,
        )
        // The overlay comes after the dialogs, so it is the last element emitted in the box.
        BusyOverlay(state = state)
    }
}
