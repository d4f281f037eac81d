package dev.renvaro.android.network

/**
 * Returns a new catalog and leaves the receiver unchanged; every variant's spritePath is
 * resolved in place.
 */
fun NationalDexCatalog.resolveSpriteUrls(apiBaseUrl: String): NationalDexCatalog {
    return copy(
        variants = variants.map { variant ->
            variant.copy(spritePath = resolvePcSpriteUrl(apiBaseUrl, variant.spritePath))
        },
    )
}
