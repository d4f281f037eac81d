/*
 * Produces a copy of a PokemonDetail whose sprite paths are passed through resolvePcSpriteUrl with
 * the API base URL.
 */
package dev.renvaro.android.network

/**
 * Handles the top-level sprite, the main species and each evolution-chain species.
 */
internal fun PokemonDetail.resolveSpriteUrls(apiBaseUrl: String): PokemonDetail {
    return copy(
        spritePath = resolvePcSpriteUrl(apiBaseUrl, spritePath),
        species = species.resolveSpriteUrls(apiBaseUrl),
        evolutionChain = evolutionChain.copy(
            species = evolutionChain.species.map { species -> species.resolveSpriteUrls(apiBaseUrl) },
        ),
    )
}

/**
 * Only variant sprite paths change.
 */
private fun PokemonDetailSpecies.resolveSpriteUrls(apiBaseUrl: String): PokemonDetailSpecies {
    return copy(
        variants = variants.map { variant ->
            variant.copy(spritePath = resolvePcSpriteUrl(apiBaseUrl, variant.spritePath))
        },
    )
}
