/*
 * Adapts store.setSearch into a one-argument callback taking the query string.
 */
package dev.renvaro.android.ui.dex

import dev.renvaro.android.dex.NationalDexStore

class SetSearchAction(private val store: NationalDexStore) : Function1<String,Unit> {
            override fun invoke(query:String) = store.setSearch(query)
        }
