package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Arity 0 matches the no-argument invoke and openSelectedActionMenu()Z signature.
 */
private class OpenActionMenuReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(0, store, GameSavesUiStore::class.java, "openSelectedActionMenu", "openSelectedActionMenu()Z", 0), () -> Any? {
    override fun invoke(): Boolean = (receiver as GameSavesUiStore).openSelectedActionMenu()
}
