/*
 * Ends the store's controller session when the Compose effect owning this result is disposed.
 */
package dev.renvaro.android.ui.saves

import androidx.compose.runtime.DisposableEffectResult

import dev.renvaro.android.saves.GameSavesUiStore

class ControllerSessionDisposable(
    private val store: GameSavesUiStore
) : DisposableEffectResult {
    override fun dispose() {
        store.endControllerSession()
    }
}
