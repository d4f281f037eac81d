/*
 * Holds the finished title, message and button text for an API-switch dialog.
 */
package dev.renvaro.android

data class ApiEnvironmentConfirmation(
    val title: String,
    val message: String,
    val confirmLabel: String,
)
