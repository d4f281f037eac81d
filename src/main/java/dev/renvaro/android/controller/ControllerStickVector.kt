package dev.renvaro.android.controller

/** One stick's deflection; positive x is right and positive y is down. */
data class ControllerStickVector(
    val x: Float,
    val y: Float
)
