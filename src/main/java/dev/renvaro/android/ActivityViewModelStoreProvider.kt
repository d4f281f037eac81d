/*
 * Exposes the activity's ViewModelStore as a no-argument function, scoping ViewModels to that
 * activity.
 */
package dev.renvaro.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/** Supplies the activity's [ViewModelStore]. */
class ActivityViewModelStoreProvider(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
