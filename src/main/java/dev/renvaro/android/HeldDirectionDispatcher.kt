package dev.renvaro.android

/**
 * Bound reference to MainActivity.dispatchHeldDirection, used as the held-direction repeater's
 * callback.
 */
internal fun heldDirectionDispatcher(activity: MainActivity) = activity::dispatchHeldDirection
