/*
 * Serializable result carrying a message and an optional box that defaults to null.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PcVaultOrganizationResult(
    val message: String,
    val box: PcVaultBox? = null
)
