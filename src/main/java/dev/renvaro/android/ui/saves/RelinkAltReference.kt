package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Calls the same requestRelink target as RelinkReference; the store must be a GameSavesUiStore.
 */
private class RelinkAltReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestRelink", "requestRelink(Ljava/lang/String;)Z", 0), (String) -> Any? {
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestRelink(p1)
}
