package dev.renvaro.android.network

/**
 * Returns a new catalog and leaves the receiver unchanged; every variant's spriteUrl is rebuilt
 * from spritePath.
 */
fun NationalDexCatalog.resolveSpriteUrls(apiBaseUrl: String): NationalDexCatalog {
    return copy(
        variants = variants.map { variant ->
            variant.copy(spriteUrl = resolvePcSpriteUrl(apiBaseUrl, variant.spritePath))
        },
    )
}
