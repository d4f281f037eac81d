package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Calls the same requestUnlink target as UnlinkReference; the store must be a GameSavesUiStore.
 */
private class UnlinkAltReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestUnlink", "requestUnlink(Ljava/lang/String;)Z", 0), (String) -> Any? {
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestUnlink(p1)
}
