/*
 * Serializable action kinds; each is encoded by its constant name, so renaming one changes the
 * serialized value.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class PcAction {
    DEPOSIT,
    WITHDRAW,
    MOVE,
    TRANSFER,
    CHECK,
    CHECK_RELEARN,
    RELEARN,
    EVOLVE,
    CREATE_VAULT_BOX,
    RENAME_VAULT_BOX,
    DELETE_VAULT_BOX,
    MOVE_VAULT,
    RELEASE,
    BULK_DEPOSIT,
    BULK_RELEASE,
}
