package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * movableWithinSave has a default, so payloads without it decode as false.
 */
@Serializable
data class PcBlockedSlot(
    val box: Int,
    val slot: Int,
    val reason: String,
    /** True when this blocked slot is movable within the save. */
    val movableWithinSave: Boolean = false,
)
