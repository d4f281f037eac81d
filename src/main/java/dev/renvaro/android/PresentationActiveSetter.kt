package dev.renvaro.android

import dev.renvaro.android.workspace.WorkspaceStore
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to WorkspaceStore.setPresentationActive. Its receiver must be a WorkspaceStore,
 * or invoke throws ClassCastException.
 */
private class PresentationActiveSetter(
    receiver: Any?
) : FunctionReferenceImpl(
    1,
    receiver,
    WorkspaceStore::class.java,
    "setPresentationActive",
    "setPresentationActive(Z)V",
    0
), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) { (this.receiver as WorkspaceStore).setPresentationActive(p1) }
}
