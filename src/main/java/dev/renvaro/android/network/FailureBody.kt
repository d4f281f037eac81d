/*
 * Serializable data class holding one required reason string; kotlinx.serialization decoding fails
 * when that field is absent.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

@Serializable
data class FailureBody(val reason: String)
