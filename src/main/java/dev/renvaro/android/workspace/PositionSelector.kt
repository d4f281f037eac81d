package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcVaultBox

/**
 * Reference to PcVaultBox.position.
 */
internal val PositionSelector: (PcVaultBox) -> Int = PcVaultBox::position
