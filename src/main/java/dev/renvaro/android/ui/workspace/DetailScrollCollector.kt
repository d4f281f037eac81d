/*
 * Passes each emitted scroll offset to the callback the State holds at that moment of emit.
 */
package dev.renvaro.android.ui.workspace

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class DetailScrollCollector(
    private val currentDetailScrollCallback: State<(Int) -> Unit>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        currentDetailScrollCallback.value.invoke(value)
    }
}
