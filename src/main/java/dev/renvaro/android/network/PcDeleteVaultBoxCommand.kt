/*
 * Serializable command to delete a vault box; construction rejects a blank box ID or any other
 * action.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcDeleteVaultBoxCommand(
    val action: PcAction = PcAction.DELETE_VAULT_BOX,
    val boxId: String
) {
    init {
        // Keeps the action fixed even when a caller passes another one explicitly.
        require(action == PcAction.DELETE_VAULT_BOX)
        require(boxId.isNotBlank()) { "A Cloud PC box ID is required." }
    }
}
