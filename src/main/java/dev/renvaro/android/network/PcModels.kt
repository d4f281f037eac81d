/*
 * Rewrites every sprite path in a workspace, for each game's Pokémon and each vault entry, into an
 * absolute URL resolved from the API base URL's origin, or into an empty string when it cannot be
 * resolved or points elsewhere.
 */
package dev.renvaro.android.network

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Matches exactly 64 lowercase hex characters, so uppercase digests fail.
 */
internal val PcSha256 = Regex("^[a-f0-9]{64}$")

fun PcWorkspace.resolveSpriteUrls(apiBaseUrl: String): PcWorkspace {
    return copy(
        games = games.map { game ->
            game.copy(
                pokemon = game.pokemon.map { pokemon ->
                    pokemon.withResolvedSpriteUrl(apiBaseUrl)
                },
            )
        },
        vault = vault.map { storedPokemon ->
            storedPokemon.copy(
                pokemon = storedPokemon.pokemon.withResolvedSpriteUrl(apiBaseUrl),
            )
        },
    )
}

private fun PcPokemon.withResolvedSpriteUrl(apiBaseUrl: String): PcPokemon {
    return copy(
        spritePath = resolvePcSpriteUrl(
            apiBaseUrl = apiBaseUrl,
            spritePath = spritePath,
        ),
    )
}

// Only sprites on the API server's origin or in a pinned PokeAPI sprite commit are accepted.
internal fun resolvePcSpriteUrl(
    apiBaseUrl: String,
    spritePath: String,
): String {
    if (spritePath.isBlank()) {
        return ""
    }

    val serverBaseUrl = apiBaseUrl.toHttpUrlOrNull()
        ?: return ""
    // Dropping path, query and fragment makes relative paths resolve from the root: with a base
    // ending "/v1/", "img/a.png" becomes "/img/a.png".
    val origin = serverBaseUrl
        .newBuilder()
        .encodedPath("/")
        .query(null)
        .fragment(null)
        .build()
    // An absolute sprite URL resolves to itself, so only the checks below restrict its host.
    val resolvedUrl = origin.resolve(spritePath.trim())
        ?: return ""

    val isServerSprite = resolvedUrl.scheme == origin.scheme &&
        resolvedUrl.host == origin.host &&
        resolvedUrl.port == origin.port
    // The path needs a 40-character hex commit segment and a .png ending.
    val isSharedPokeApiSprite = resolvedUrl.scheme == "https" &&
        resolvedUrl.host == "raw.githubusercontent.com" &&
        resolvedUrl.port == 443 &&
        Regex("^/PokeAPI/sprites/[a-f0-9]{40}/sprites/pokemon/.+\\.png$").matches(resolvedUrl.encodedPath)

    return resolvedUrl.toString().takeIf { isServerSprite || isSharedPokeApiSprite }
        .orEmpty()
}
