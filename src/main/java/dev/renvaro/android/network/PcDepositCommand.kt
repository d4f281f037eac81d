package dev.renvaro.android.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Needed because EncodeDefault is experimental serialization API.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PcDepositCommand(
    val action: PcAction = PcAction.DEPOSIT,
    val source: PcGameSlot,
    // Left out of the output entirely when no destination slot is chosen.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val destination: PcVaultSlot? = null
) {
    init {
        // Decoding a command with any other action fails here.
        require(action == PcAction.DEPOSIT)
    }
}
