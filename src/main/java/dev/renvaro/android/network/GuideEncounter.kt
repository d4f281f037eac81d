/*
 * Serializable record pairing a national dex number and level bounds with lists of methods, areas
 * and conditions.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * The three lists decode as empty when missing, but the dex number, minLevel and maxLevel must be
 * present.
 */
@Serializable
data class GuideEncounter(
    val nationalDexNumber: Int,
    val methods: List<String> = emptyList(),
    val areas: List<String> = emptyList(),
    val conditions: List<String> = emptyList(),
    val minLevel: Int,
    val maxLevel: Int,
)
