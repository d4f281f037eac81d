package dev.renvaro.android

internal class DeleteAccountTask(
    private val viewModel: AppViewModel,
    private val done: () -> Unit,
) {
    suspend fun run() {
        // Local auth and state are cleared only after this call returns normally.
        viewModel.app.api.deleteAccount()
        // Once the cloud account is gone, clear all auth and UI state
        // so nothing tries to use the dead token.
        viewModel.authEpoch += 1
        viewModel.app.tokenVault.clear()
        viewModel.activeAccountId.value = null
        viewModel.displayUi.value = DisplayUiState(saving = false)
        viewModel.workspace.reset()
        viewModel.events.reset()
        viewModel.nationalDex.reset()
        viewModel.guide.reset()
        viewModel.gameSavesUi.reset()
        done()
    }
}
