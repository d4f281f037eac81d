/*
 * Turns scroll reports into lower-window updates: each emitted triple carries a provisional flag,
 * an ignored Boolean and a start index, and only non-provisional reports update both the local
 * state and the store.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.MutableState
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.dex.lowerNationalDexWindowStart
import dev.renvaro.android.network.NationalDexVariant
import kotlinx.coroutines.flow.FlowCollector

class LowerGridWindowCollector(
            private val visible: List<NationalDexVariant>,
            private val store: NationalDexStore,
            private val locallyReportedWindowStart: MutableState<Int>,
        ) : FlowCollector<Triple<Boolean, Boolean, Int>> {
            override suspend fun emit(value: Triple<Boolean, Boolean, Int>) {
                val (provisional, _, start) = value
                // Only settled positions move the store's lower window.
                if (!provisional) {
                    // The local state holds the value derived from visible.size and start, while
                    // the store receives the raw start.
                    locallyReportedWindowStart.value =
                        lowerNationalDexWindowStart(visible.size, start)
                    store.scrollLowerWindowTo(start)
                }
            }
        }
