/*
 * Tags why the app-update prompt is shown: generally, or before a sync.
 */
package dev.renvaro.android

enum class AppUpdatePromptContext {
    GENERAL,
    BEFORE_SYNC,
}
