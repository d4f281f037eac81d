/*
 * Serializable batch kinds, serialized by constant name: edit or checkpoint restore.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
enum class PcBatchKind {
    EDIT,
    CHECKPOINT_RESTORE,
}
