/*
 * Immutable snapshot of the app-update flow, from checking and prompting through download to a
 * pending install; the defaults describe an idle state with no prompt shown.
 */
package dev.renvaro.android

import dev.renvaro.android.update.AndroidRelease

data class AppUpdateUiState(
    val checking: Boolean = false,
    val available: AndroidRelease? = null,
    val promptVisible: Boolean = false,
    val promptContext: AppUpdatePromptContext = AppUpdatePromptContext.GENERAL,
    val downloading: Boolean = false,
    val downloadProgress: Int? = null,
    val pendingInstallerApk: String? = null,
    val status: String? = null,
    val error: String? = null,
)
