/*
 * Serializable record pairing one SyncDevice with its ManifestItem entries, protocolVersion
 * defaulting to 2.
 */
package dev.renvaro.android.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class Manifest(val protocolVersion: Int = 2, val device: SyncDevice, val items: List<ManifestItem>)
