/*
 * Serializable user record; username may be omitted from input and then decodes as null.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class MobileUser(
    val id: String,
    val email: String,
    val username: String? = null
)
