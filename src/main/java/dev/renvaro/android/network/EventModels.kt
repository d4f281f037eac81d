package dev.renvaro.android.network

/**
 * Accepts exactly 64 lowercase hex characters; uppercase digests do not match.
 */
internal val EventSha256 = Regex("^[a-f0-9]{64}$")

/** Resolves catalogue-relative sprite paths against the given API base URL. */
fun EventCatalog.resolveSpriteUrls(apiBaseUrl: String): EventCatalog = copy(
    events = events.map { it.copy(spritePath = resolvePcSpriteUrl(apiBaseUrl, it.spritePath)) },
)
