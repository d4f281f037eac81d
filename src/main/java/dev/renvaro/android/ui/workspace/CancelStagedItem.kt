package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * List entry for cancelling staged changes; controlsEnabled is fixed per instance.
 */
internal class CancelStagedItem(
    private val store: WorkspaceStore,
    private val controlsEnabled: Boolean,
    private val selectedTarget: MutableState<WorkspaceMenuTarget?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Reading selectedTarget.value here makes a selection change recompose this entry.
        val isSelected = selectedTarget.value == WorkspaceMenuTarget.CANCEL_STAGED
        val composableLambda = ComposableSingletons.WorkspaceScreenKt.lambda_1029405371
        val workspaceStore = store
        // Keyed on store only; requestCancelPendingBatch is handed to closeThen rather than called
        // directly.
        WorkspaceMenuEntry(
            title = "Cancel staged changes",
            icon = composableLambda,
            closeAction = remember(workspaceStore) { { workspaceStore.closeThen(workspaceStore::requestCancelPendingBatch) } },
            enabled = controlsEnabled,
            selected = isSelected,
        )
    }
}
