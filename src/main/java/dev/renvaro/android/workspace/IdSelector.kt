package dev.renvaro.android.workspace

import dev.renvaro.android.network.PcVaultBox
import kotlin.jvm.internal.PropertyReference1Impl

/**
 * Reference to PcVaultBox.id; get throws ClassCastException for any other receiver.
 */
internal object IdSelector : PropertyReference1Impl(PcVaultBox::class.java, "id", "getId()Ljava/lang/String;", 0) {
    override fun get(receiver: Any?): String = (receiver as PcVaultBox).id
}
