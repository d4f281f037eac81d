/*
 * Serializable status with one constant; with default settings, decoding any other name throws.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class PcBatchStatus {
    CANCELLED,
}
