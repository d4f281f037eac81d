package dev.renvaro.android.controller

/** Origin of a directional command. */
internal enum class ControllerDirectionSource { DPAD, ANALOG }
