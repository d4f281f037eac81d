/*
 * Serializable request body listing completed items, with protocol version defaulting to 2.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
data class CompleteBody(
    val items: List<CompleteItem>,
    val protocolVersion: Int = 2,
)
