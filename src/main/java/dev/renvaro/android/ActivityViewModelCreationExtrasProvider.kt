/*
 * Resolves the creation extras for an activity-scoped ViewModel, letting an optional producer
 * override the activity's defaults.
 */
package dev.renvaro.android

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/** Supplies the producer's [CreationExtras], falling back to the activity's defaults. */
class ActivityViewModelCreationExtrasProvider(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {
    override fun invoke(): CreationExtras {
        val extras = extrasProducer?.invoke()
        // A missing producer and a producer returning null both fall back to the activity
        // defaults.
        return extras ?: activity.defaultViewModelCreationExtras
    }
}
