/*
 * Adapts a workspace collector to take workspace UI states, forwarding each state's workspace,
 * which may be null.
 */
package dev.renvaro.android

import dev.renvaro.android.network.PcWorkspace
import dev.renvaro.android.workspace.WorkspaceUiState

import kotlinx.coroutines.flow.FlowCollector

class WorkspaceMapCollector(
    private val collector: FlowCollector<PcWorkspace?>,
) : FlowCollector<WorkspaceUiState> {
    override suspend fun emit(value: WorkspaceUiState) {
        collector.emit(value.workspace)
    }
}
