/*
 * Serializable rename request whose init block rejects blank IDs or names with
 * IllegalArgumentException.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcRenameVaultBoxCommand(
    val action: PcAction = PcAction.RENAME_VAULT_BOX,
    val boxId: String,
    val name: String,
) {
    init {
        // Rejects any other action value, including one read from a payload.
        require(action == PcAction.RENAME_VAULT_BOX)
        require(boxId.isNotBlank()) { "A Cloud PC box ID is required." }
        require(name.isNotBlank()) { "A Cloud PC box name is required." }
    }
}
