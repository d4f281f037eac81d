package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

/**
 * Declared arity 1 and the signature string both describe requestRelink(String): Boolean.
 */
private class RelinkReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestRelink", "requestRelink(Ljava/lang/String;)Z", 0), (String) -> Any? {
    /**
     * A store that is not a GameSavesUiStore throws ClassCastException here.
     */
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestRelink(p1)
}
