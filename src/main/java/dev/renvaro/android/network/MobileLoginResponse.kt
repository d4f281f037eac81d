/*
 * Serializable login result pairing a token string with the decoded user record.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class MobileLoginResponse(
    val token: String,
    val user: MobileUser
)
