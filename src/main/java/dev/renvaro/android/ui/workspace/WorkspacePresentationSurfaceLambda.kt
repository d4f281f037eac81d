/*
 * Draws the companion display as a composable called through invoke. A guide flag decides whether
 * the guide screen fills the display. Otherwise a padded full-size surface shows the overview or
 * the secondary pane with a busy overlay when interactive and no blocking dialog is up, or else a
 * status message. Both states are read through State.value, so changes to them recompose this
 * content.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import dev.renvaro.android.guide.GuideStore
import dev.renvaro.android.guide.GuideUiState
import dev.renvaro.android.ui.guide.GuideScreen
import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

internal class WorkspacePresentationSurfaceLambda(
    private val guide: GuideStore,
    private val onCloseGuide: () -> Unit,
    private val guideState: State<GuideUiState>,
    private val interactive: Boolean,
    private val store: WorkspaceStore,
    private val status: String?,
    private val state: State<WorkspaceUiState>,
) {

    @Composable
    operator fun invoke() {
        // While this guide flag is set, the guide takes the whole display and no workspace content
        // or status message is drawn.
        if (guideState.value.lowerDisplayOnly) {
            GuideScreen(
                guide,
                onCloseGuide,
                secondaryDisplay = true
            )
        } else {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
                contentColor = MaterialTheme.colorScheme.onBackground
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(6.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // A blocking dialog on the primary screen takes over interaction there.
                    if (interactive && !state.value.blockingDialogActive) {
                        // The state decides, for the current secondary pane, whether the overview
                        // is drawn in its place.
                        if (state.value.overviewReplacesPane(state.value.secondaryPane)) {
                            WorkspaceOverviewContent(
                                state.value,
                                store,
                                true,
                                false
                            )
                        } else {
                            WorkspacePaneContent(
                                state.value.secondaryPane,
                                state.value,
                                store,
                                null,
                                Modifier.fillMaxSize(),
                                true
                            )
                        }
                        // Drawn after the content in the same Box, so it stacks above whichever of
                        // the two was chosen.
                        BusyOverlay(state.value)
                    } else if (interactive) {
                        // Reached only when interactive but a blocking dialog is active.
                        PresentationStatus("Finish the Pokémon action on the primary screen.")
                    } else {
                        // Not interactive: the given status is shown, and the fixed prompt only
                        // when status is null.
                        PresentationStatus(status ?: "Open My PC on the primary screen to use this companion display.")
                    }
                }
            }
        }
    }
}
