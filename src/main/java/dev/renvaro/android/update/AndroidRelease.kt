/*
 * A kotlinx-serializable record of one release: platform, version string and code, notes, download
 * URL and sha256.
 */
package dev.renvaro.android.update

import kotlinx.serialization.Serializable

@Serializable
data class AndroidRelease(
    val platform: String,
    val version: String,
    val versionCode: Int,
    val publishedAt: String,
    val releaseNotes: String,
    val downloadUrl: String,
    val sha256: String,
)
