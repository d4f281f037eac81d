/*
 * Returns the negation of the given flag; it never actually suspends.
 */
package dev.renvaro.android.ui.dex

private suspend fun invertLowerGridFlag(
        flag: Boolean
    )
        : Boolean = !flag
