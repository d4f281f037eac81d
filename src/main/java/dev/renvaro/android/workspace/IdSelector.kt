package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcVaultBox

/**
 * Reference to PcVaultBox.id.
 */
internal val IdSelector: (PcVaultBox) -> String = PcVaultBox::id
