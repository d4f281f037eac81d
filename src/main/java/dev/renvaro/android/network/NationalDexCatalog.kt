/*
 * Serializable catalog holding species totals, a female-variant flag and the variant list.
 */
package dev.renvaro.android.network

import kotlinx.serialization.Serializable

/**
 * ownershipMetadataReady defaults to false, so input that omits it still decodes.
 */
@Serializable
data class NationalDexCatalog(
    val speciesCount: Int,
    val ownedSpeciesCount: Int,
    val trackFemaleVariants: Boolean,
    val variants: List<NationalDexVariant>,
    val ownershipMetadataReady: Boolean = false,
)
