package dev.renvaro.android

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf

/**
 * AppViewModel as the activity gets it (a ViewModelStore with the application's factory), run
 * under Robolectric's paused main looper. [close] clears the store, cancelling its coroutines.
 */
class ModelRun {
    val app: RenvaRoApplication = ApplicationProvider.getApplicationContext()
    private val stores = mutableListOf<ViewModelStore>()

    /** A new AppViewModel, as on a new start of the activity. */
    fun start(): AppViewModel {
        val store = ViewModelStore().also(stores::add)
        return ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(app))[AppViewModel::class.java]
    }

    /** Runs the main looper until [condition] holds (network work runs on other threads). */
    fun until(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(10)
        }
    }

    /** Signs in through AppViewModel.login and waits for the work (and its refresh) to finish. */
    fun signIn(model: AppViewModel, email: String, password: String) {
        var done = false
        model.login(email, password) { done = true }
        until { done || (!model.ui.value.busy && model.ui.value.message != null) }
        check(done) { "Sign-in failed: ${model.ui.value.message}" }
        until { !model.ui.value.busy }
    }

    fun close() = stores.forEach(ViewModelStore::clear)
}
