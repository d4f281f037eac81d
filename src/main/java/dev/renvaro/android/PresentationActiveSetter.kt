package dev.renvaro.android

import dev.renvaro.android.workspace.WorkspaceStore

/**
 * Bound reference to WorkspaceStore.setPresentationActive, used as the secondary display host's
 * active-state callback.
 */
internal fun presentationActiveSetter(workspace: WorkspaceStore) = workspace::setPresentationActive
