/*
 * Takes each emitted list of local registrations, reconciles the game-saves UI with it, and hands
 * the workspace the set of enabled game ids.
 */
package dev.renvaro.android

import dev.renvaro.android.data.GameRegistration

import kotlinx.coroutines.flow.FlowCollector

/** Workspace linked-game refresh after local registrations change. */
internal class LinkedGameIdsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<List<GameRegistration>> {
    override suspend fun emit(value: List<GameRegistration>) = viewModel.run {
        gameSavesUi.reconcile(value)
        workspace.setLinkedGameIds(value.filter { it.enabled }.map { it.gameSaveId }.toSet())
    }
}
