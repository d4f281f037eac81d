package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * List entry for swapping screens; controlsEnabled is fixed per instance.
 */
internal class SwapScreensItem(
    private val store: WorkspaceStore,
    private val controlsEnabled: Boolean,
    private val selectedTarget: MutableState<WorkspaceMenuTarget?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reading selectedTarget.value here makes a selection change recompose this entry.
        val isSelected = selectedTarget.value == WorkspaceMenuTarget.SWAP
        val composableLambda = ComposableSingletons.WorkspaceScreenKt.lambda_1482713500
        val workspaceStore = store
        // Keyed on store only, so the close action keeps its identity until the store changes.
        WorkspaceMenuEntry(
            title = "Swap Thor screens",
            icon = composableLambda,
            closeAction = remember(workspaceStore) { { workspaceStore.closeThen(workspaceStore::swapPaneOrDisplays) } },
            enabled = controlsEnabled,
            selected = isSelected,
        )
    }
}
