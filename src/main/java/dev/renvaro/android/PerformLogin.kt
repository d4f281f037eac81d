/*
 * Signs in through the API, stores the session in the token vault and claims legacy account rows,
 * then publishes signed-in state unless a newer auth request took over.
 */
package dev.renvaro.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal suspend fun AppViewModel.performLogin(
    email: String,
    password: String,
    requestEpoch: Long,
    scope: CoroutineScope,
    onSuccess: () -> Unit
) {
    val response = app.api.login(email, password)
    // A changed authEpoch means a newer request began during the network call, so this response is
    // dropped.
    if (requestEpoch != authEpoch) return
    app.tokenVault.set(response.token)
    app.tokenVault.setAccountId(response.user.id)
    // The flag stays set if the claim throws, marking the claim as unfinished.
    app.tokenVault.setLegacyClaimPending(true)
    val migration = runCatching { claimLegacyAccountRows(response.user.id) }
    if (migration.isSuccess) app.tokenVault.setLegacyClaimPending(false)

    // A newer sign-in or sign-out may have replaced this session while the claim ran.
    if (requestEpoch != authEpoch || app.tokenVault.get() != response.token) return
    activeAccountId.value = response.user.id
    displayUi.update { it.copy(signedIn = true) }
    workspace.refresh()
    onSuccess()
}
