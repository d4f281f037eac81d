/*
 * Describes the two API backends the app can target and builds the confirmation text for switching
 * between them. apiEnvironmentConfirmation combines the target entry's display name and host with
 * the sign-in state into an ApiEnvironmentConfirmation.
 */
package dev.renvaro.android

enum class ApiEnvironment(
    val displayName: String,
    val host: String,
) {
    PRODUCTION("Production", "app-api.example"),
    DEVELOPMENT("Development", "dev-api.example");

    val usesDevelopmentApi: Boolean
        get() = this == DEVELOPMENT

    fun opposite(): ApiEnvironment = if (this == PRODUCTION) DEVELOPMENT else PRODUCTION

    companion object {
        fun fromDevelopmentEnabled(enabled: Boolean): ApiEnvironment =
            if (enabled) DEVELOPMENT else PRODUCTION
    }
}

fun apiEnvironmentConfirmation(
    target: ApiEnvironment,
    signedIn: Boolean,
): ApiEnvironmentConfirmation {
    // Signed-in users are warned that they will be signed out, with the target named in lowercase,
    // so DEVELOPMENT gives "development account"; the confirm label below follows the same flag.
    val signOutDetail = if (signedIn) {
        " You will be signed out and can then sign in to your ${target.displayName.lowercase()} account."
    } else {
        " You can sign in after the switch finishes."
    }
    val releaseDetail =
        " App update checks and APK downloads remain pinned to app-api.example."
    return ApiEnvironmentConfirmation(
        title = "Switch to ${target.displayName.lowercase()} API?",
        message =
            "Sign-in, My PC, sync, Pokédex, Events, and Guides will use ${target.host}." +
                signOutDetail + " Production and development accounts and data stay separate." +
                releaseDetail,
        confirmLabel = if (signedIn) "Switch and sign out" else "Switch API",
    )
}
