package dev.renvaro.android

import dev.renvaro.android.network.PcWorkspace

import kotlinx.coroutines.flow.FlowCollector

/** Forwards the workspace games and pending batch to the event store. */
internal class WorkspaceEventsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<PcWorkspace?> {
    override suspend fun emit(value: PcWorkspace?) = viewModel.run {
        // A null workspace is forwarded as no games and no pending batch.
        events.updateWorkspace(value?.games.orEmpty(), value?.pendingBatch)
    }
}
