/*
 * Ends the store's controller session when the owning DisposableEffect leaves composition or its
 * keys change.
 */
package dev.renvaro.android.ui.dex

import androidx.compose.runtime.DisposableEffectResult
import dev.renvaro.android.dex.NationalDexStore

class NationalDexControllerSessionDisposable(            private val store: NationalDexStore,        ) : DisposableEffectResult {
            override fun dispose() {
                store.endControllerSession()
            }
        }
