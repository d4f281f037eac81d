package dev.renvaro.android.controller

/** Origin of a directional command. */
enum class ControllerDirectionSource { DPAD, ANALOG }
