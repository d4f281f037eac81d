/*
 * Pairs a recovery action with its target display, null by default.
 */
package dev.renvaro.android.display

internal data class ThorDisplayRecoveryDecision(
    val action: ThorDisplayRecoveryAction,
    val targetDisplayId: Int? = null,
)
