/*
 * Shows the current notice text as a menu row whose title and icon switch on whether the UI state
 * carries an error. Its close action hands clearNotice to the store's closeThen.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import dev.renvaro.android.workspace.WorkspaceStore
import dev.renvaro.android.workspace.WorkspaceUiState

@Composable
internal fun LazyItemScope.MessageItem(
    state: WorkspaceUiState,
    store: WorkspaceStore,
    message: String,
    selectedTarget: MutableState<WorkspaceMenuTarget>,
) {
    // A non-null error gives "Action needed" with the error icon, and a null error gives "Latest
    // update" with the done icon.
    val title = if (state.error != null) "Action needed" else "Latest update"
    val isSelected = selectedTarget.value == WorkspaceMenuTarget.MESSAGE
    val icon: @Composable () -> Unit = {
        Icon(
            imageVector = if (state.error != null) Icons.Default.ErrorOutline else Icons.Default.CloudDone,
            contentDescription = null,
        )
    }
    // Unlike the other rows, no enabled argument is passed, so this row takes whatever default the
    // entry declares.
    WorkspaceMenuEntry(
        title = title,
        icon = icon,
        closeAction = remember(store) { { store.closeThen(store::clearNotice) } },
        selected = isSelected,
        description = message,
    )
}
