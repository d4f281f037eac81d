/*
 * Adapts store.closeSearch into a no-argument callback object.
 */
package dev.renvaro.android.ui.dex

import dev.renvaro.android.dex.NationalDexStore

class CloseSearchAction(private val store: NationalDexStore) : Function0<Unit> {
            override fun invoke() = store.closeSearch()
        }
