/*
 * Immutable value holding one display's id and two flags that selectPresentationDisplayId filters
 * on.
 */
package dev.renvaro.android.display

internal data class PresentationDisplayCandidate(
    val displayId: Int,
    val available: Boolean,
    val trustedForAutomaticPresentation: Boolean
)
