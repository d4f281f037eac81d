package dev.renvaro.android

internal suspend fun AppViewModel.refreshCloudGames() {
    // Replaces the whole list; if the call throws, the previous value stays.
    cloudGames.value = app.api.listGames()
}
