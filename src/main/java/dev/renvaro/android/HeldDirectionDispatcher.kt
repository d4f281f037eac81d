package dev.renvaro.android

import dev.renvaro.android.controller.ControllerCommand
import dev.renvaro.android.controller.ControllerDirectionSource
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to MainActivity.dispatchHeldDirection. The arity 3 and the signature string must
 * match that method's parameters.
 */
private class HeldDirectionDispatcher(
    receiver: Any?
) : FunctionReferenceImpl(
    3,
    receiver,
    MainActivity::class.java,
    "dispatchHeldDirection",
    "dispatchHeldDirection(Ldev/renvaro/android/controller/ControllerDirectionSource;Ldev/renvaro/android/controller/ControllerCommand;Z)V",
    0
), Function3<ControllerDirectionSource, ControllerCommand, Boolean, Unit> {
    /**
     * The receiver must be a MainActivity, or the cast throws ClassCastException.
     */
    override fun invoke(
        p1: ControllerDirectionSource,
        p2: ControllerCommand,
        p3: Boolean
    ) { (this.receiver as MainActivity).dispatchHeldDirection(p1, p2, p3) }
}
