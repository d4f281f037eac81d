/*
 * Serializable command creating a vault box under a given name.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcCreateVaultBoxCommand(
    val action: PcAction = PcAction.CREATE_VAULT_BOX,
    val name: String,
) {
    init {
        require(action == PcAction.CREATE_VAULT_BOX)
        // Blank means empty or whitespace-only, so "  " also fails.
        require(name.isNotBlank()) { "A Cloud PC box name is required." }
    }
}
