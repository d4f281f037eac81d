/*
 * Carries an email, password and label for kotlinx.serialization, and label is "Android" unless
 * the caller supplies one.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class MobileLoginBody(
    val email: String,
    val password: String,
    val label: String = "Android",
)
