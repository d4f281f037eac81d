package dev.renvaro.android.ui.saves

import dev.renvaro.android.saves.GameSavesUiStore

private class UnlinkReference(store: Any) : kotlin.jvm.internal.FunctionReferenceImpl(1, store, GameSavesUiStore::class.java, "requestUnlink", "requestUnlink(Ljava/lang/String;)Z", 0), (String) -> Any? {
    /**
     * invoke casts the bound store, so a non-GameSavesUiStore receiver fails here.
     */
    override fun invoke(p1: String): Boolean = (receiver as GameSavesUiStore).requestUnlink(p1)
}
