package dev.renvaro.android.network

/** Resolve PC-relative sprite paths to full URLs against the API base. */
fun GuideResponse.resolveSpriteUrls(apiBaseUrl: String): GuideResponse = copy(
    species = species.map { it.copy(spritePath = resolvePcSpriteUrl(apiBaseUrl, it.spritePath)) }
)
