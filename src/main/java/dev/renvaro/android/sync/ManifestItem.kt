/*
 * Serializable per-save Manifest entry, keyed by gameSaveId, carrying a source hash and an
 * optional base hash.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing baseHash becomes null and a missing resolution becomes ABORT.
 */
@Serializable
data class ManifestItem(val gameSaveId: String, val expectedGameCode: String, val sourceHash: String, val baseHash: String? = null, val resolution: String = "ABORT")
