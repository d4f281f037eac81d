package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

private class DeleteReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestDelete", "requestDelete(Ljava/lang/String;)Z", 0), (String) -> Any? {
    /**
     * Forwards the string to requestDelete and returns its Boolean unchanged.
     */
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestDelete(p1)
}
