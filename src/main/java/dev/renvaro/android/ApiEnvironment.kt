package dev.renvaro.android

enum class ApiEnvironment(
    val displayName: String,
    val host: String,
) {
    PRODUCTION("Production", "app-api.example"),
    DEVELOPMENT("Development", "dev-api.example");

    val usesDevelopmentApi: Boolean
        get() = this == DEVELOPMENT

    /**
     * With exactly two entries this always flips: PRODUCTION gives DEVELOPMENT, and DEVELOPMENT
     * gives PRODUCTION.
     */
    fun opposite(): ApiEnvironment = if (this == PRODUCTION) DEVELOPMENT else PRODUCTION

    companion object {
        fun fromDevelopmentEnabled(enabled: Boolean): ApiEnvironment =
            if (enabled) DEVELOPMENT else PRODUCTION
    }
}
