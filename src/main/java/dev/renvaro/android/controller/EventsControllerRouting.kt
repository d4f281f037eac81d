package dev.renvaro.android.controller

/** Mutually exclusive EVENTS controller ownership. */
internal enum class EventsControllerRouting {
    ACTIVITY_BROWSE,
    COMPOSE_MODAL,
    /**
     * Neither the activity browse handler nor a Compose modal takes the input.
     */
    UNHANDLED,
}
