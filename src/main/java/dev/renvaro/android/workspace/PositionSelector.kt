package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcVaultBox
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reference to PcVaultBox.position; get throws ClassCastException for any other receiver.
 */
internal object PositionSelector : PropertyReference1Impl(PcVaultBox::class.java, "position", "getPosition()I", 0) {
    override fun get(receiver: Any?): Int = (receiver as PcVaultBox).position
}
