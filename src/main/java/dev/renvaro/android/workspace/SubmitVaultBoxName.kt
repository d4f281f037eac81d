/*
 * Sends a create or rename request for a vault box, picked by the editor's mode, and folds the
 * response into the workspace state. On success it selects the right box, saves that selection and
 * refreshes the store; on a missing box or a failure it keeps the editor and shows an error.
 */
package dev.renvaro.android.workspace

import kotlinx.coroutines.flow.update

internal suspend fun submitVaultBoxName(
    editor: VaultBoxEditor,
    store: WorkspaceStore,
    name: String,
    requestEpoch: Long,
    current: WorkspaceUiState
) {
    // A request whose requestEpoch no longer matches store.sessionEpoch is ignored on both paths.
    runCatching {
        when (editor.mode) {
            VaultBoxEditorMode.CREATE -> store.api.createVaultBox(name)
            // A null boxId throws here, inside runCatching, so it is reported through onFailure.
            VaultBoxEditorMode.RENAME -> store.api.renameVaultBox(requireNotNull(editor.boxId), name)
        }
    }.onSuccess { response ->
        if (requestEpoch != store.sessionEpoch) return@onSuccess
        val box = response.box
        // The editor stays open and the box selection is left unchanged.
        if (box == null) {
            store._state.update {
                it.copy(
                    mutating = false,
                    vaultBoxEditor = editor,
                    error = "The server returned an incomplete Cloud PC box response."
                )
            }
            return@onSuccess
        }
        // A new box becomes selected; a rename keeps the selection from the passed-in snapshot.
        val selectedId = when (editor.mode) {
            VaultBoxEditorMode.CREATE -> box.id
            VaultBoxEditorMode.RENAME -> current.selectedCloudBoxId
        }
        store.persistSelectedCloudBoxId(selectedId)
        // Moves the cursor to the first slot of the cloud pane.
        store._state.update {
            it.copy(
                mutating = false,
                selectedCloudBoxId = selectedId,
                notice = response.message,
                error = null,
                cursor = it.cursor.copy(pane = WorkspacePane.CLOUD, cloudSlot = 0)
            )
        }
        // Reloads data but keeps the current page indexes.
        store.refresh(resetPageIndexes = false)
    }.onFailure { error ->
        if (requestEpoch != store.sessionEpoch) return@onFailure
        // Falls back to fixed text when the exception has no message.
        store._state.update {
            it.copy(
                mutating = false,
                vaultBoxEditor = editor,
                error = error.message ?: "The Cloud PC box could not be saved."
            )
        }
    }
}
