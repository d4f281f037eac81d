/*
 * Serializable payload whose only field is the enabled flag to send.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class PatchGameBody(
    val enabled: Boolean,
)
