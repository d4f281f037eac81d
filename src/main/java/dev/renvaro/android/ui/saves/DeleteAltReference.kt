package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Calls the same requestDelete target as DeleteReference; the store must be a GameSavesUiStore.
 */
private class DeleteAltReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestDelete", "requestDelete(Ljava/lang/String;)Z", 0), (String) -> Any? {
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestDelete(p1)
}
