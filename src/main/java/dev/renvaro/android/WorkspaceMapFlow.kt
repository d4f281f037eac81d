/*
 * Each collect call starts a new collection of upstream, wrapping the given collector in a
 * WorkspaceMapCollector that forwards every state's workspace, null included.
 */
package dev.renvaro.android

import dev.renvaro.android.network.PcWorkspace
import dev.renvaro.android.workspace.WorkspaceUiState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each workspace UI state to its workspace. */
class WorkspaceMapFlow(
    private val upstream: Flow<WorkspaceUiState>,
) : Flow<PcWorkspace?> {
    override suspend fun collect(collector: FlowCollector<PcWorkspace?>) {
        upstream.collect(WorkspaceMapCollector(collector))
    }
}
