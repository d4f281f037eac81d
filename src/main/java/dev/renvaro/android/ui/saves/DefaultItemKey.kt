/*
 * A reusable function that ignores its argument and always returns null.
 */
package dev.renvaro.android.ui.saves

internal object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
