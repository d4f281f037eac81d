/*
 * Confirmation kinds named after the matching GameSaveAction entries UNLINK_DEVICE and
 * DELETE_REGISTRATION.
 */
package dev.renvaro.android.saves

enum class GameSaveConfirmationKind {
    UNLINK_DEVICE,
    DELETE_REGISTRATION,
}
