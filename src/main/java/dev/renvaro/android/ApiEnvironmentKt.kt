@file:JvmName("ApiEnvironmentKt")

package dev.renvaro.android

fun apiEnvironmentConfirmation(
    target: ApiEnvironment,
    signedIn: Boolean,
): ApiEnvironmentConfirmation {
    // Details start with a space because they are joined into the message with no separator.
    val signOutDetail = if (signedIn) {
        " You will be signed out and can then sign in to your ${target.displayName.lowercase()} account."
    } else {
        " You can sign in after the switch finishes."
    }
    // This sentence is the same for both targets; only target.host changes in the message.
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
