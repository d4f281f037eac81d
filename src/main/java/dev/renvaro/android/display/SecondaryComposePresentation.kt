/*
 * Shows Compose content on another Display through a Presentation dialog that accepts touch
 * without taking input focus. The presentation is its own LifecycleOwner. onCreate sets CREATED,
 * onStart sets RESUMED, onStop goes back to STARTED, and detaching from the window sets DESTROYED,
 * which the guards then keep as the final state. ViewModel and saved-state owners come from the
 * owning activity, so view models resolved in the content live in that activity's store.
 */
package dev.renvaro.android.display

import android.app.Presentation
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

internal class SecondaryComposePresentation(
    private val owner: ComponentActivity,
    display: Display,
    private val info: SecondaryDisplayInfo,
    private val content: @Composable (SecondaryDisplayInfo) -> Unit
) : Presentation(owner, display), LifecycleOwner {
    /**
     * The registry starts in INITIALIZED and is advanced by hand from the dialog callbacks below.
     */
    private val presentationLifecycle = LifecycleRegistry(this)
    override val lifecycle: Lifecycle
        get() = presentationLifecycle

    init {
        configureWindowForTouchWithoutFocus()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presentationLifecycle.currentState = Lifecycle.State.CREATED
        // Reapplied after super.onCreate, in addition to the call made from init.
        configureWindowForTouchWithoutFocus()
        val composeView = ComposeView(context).apply {
            id = View.generateViewId()
            setViewTreeLifecycleOwner(this@SecondaryComposePresentation)
            setViewTreeViewModelStoreOwner(owner)
            setViewTreeSavedStateRegistryOwner(owner)
            // Composition is disposed on the same detach that marks the lifecycle DESTROYED.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
            setContent { content(info) }
        }
        setContentView(
            composeView,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        // Sizes the dialog window itself to fill the display. The params passed above only size
        // the view inside it.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onStart() {
        super.onStart()
        // If the view has already detached, the state stays DESTROYED. Going from CREATED to
        // RESUMED, the registry moves through STARTED on the way.
        if (presentationLifecycle.currentState != Lifecycle.State.DESTROYED) {
            presentationLifecycle.currentState = Lifecycle.State.RESUMED
        }
    }

    override fun onStop() {
        if (presentationLifecycle.currentState != Lifecycle.State.DESTROYED) {
            presentationLifecycle.currentState = Lifecycle.State.STARTED
        }
        super.onStop()
    }

    override fun onDetachedFromWindow() {
        // Marks the end of the lifecycle, after which the checks in onStart and onStop leave the
        // state unchanged.
        presentationLifecycle.currentState = Lifecycle.State.DESTROYED
        super.onDetachedFromWindow()
    }

    private fun configureWindowForTouchWithoutFocus() {
        // Without focus, key input stays with other windows, and clearing NOT_TOUCHABLE keeps
        // touch events reaching this one.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }
}
