/*
 * Serializable vault state enum; kotlinx encodes each constant by its name by default.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class PcVaultState {
    PENDING_DEPOSIT,
    AVAILABLE,
    PENDING_WITHDRAWAL
}
