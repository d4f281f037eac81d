package dev.renvaro.android.testing

import androidx.lifecycle.ViewModelProvider
import java.util.Base64
import org.junit.rules.ExternalResource
import stub.StandIn

/**
 * The stand-in server (stubs/src/stub/StandIn.kt) as tests use it: started once per JVM on the
 * loopback port 443 for the app's host names (stubs/hosts), with its state reset between tests.
 *
 *     @get:Rule val standIn = StandInRule()
 *
 * The rule starts the server when the test class is made and resets its state (and the app's
 * JVM-wide ViewModel factory) before each test;
 * tests that build the app's HTTP clients earlier call [StandInServer.start] in a @BeforeClass.
 */
object StandInServer {
    /** The seeded production account (stubs/data/renvaro-stand-in.json), served on app-prod.example. */
    const val EMAIL = "trainer@renvaro.example"
    const val PASSWORD = "pallet-town-1996"
    /** The seeded development account, served on app-dev.example only. */
    const val DEV_EMAIL = "tester@renvaro.example"
    const val DEV_PASSWORD = "littleroot-2002"
    /** The production account's cloud games, synced once: their cloud copy is [SaveDocuments.seedBytes] of their game code. */
    const val FIRERED_ID = "g-fr-1"
    const val CRYSTAL_ID = "g-c-1"

    private val control by lazy { StandIn.startOnce() }

    fun start() { control }

    fun reset() { control.apply("reset") }

    /** A session token of a seeded user, as `POST api/auth/mobile-token` gives it (for tests that start signed in). */
    fun token(email: String = EMAIL): String = control.apply("token $email")

    /** Sets what `GET api/releases/android` offers; [sha256] overrides the package file's real hash. */
    fun release(versionCode: Int, version: String = "9.$versionCode", sha256: String? = null) {
        control.apply("release versionCode=$versionCode version=$version" + (sha256?.let { " sha256=$it" } ?: ""))
    }

    /** Leaves a checkpoint restore waiting for Sync All in the account's My PC (it blocks staging). */
    fun restoreBatch(email: String = EMAIL) { control.apply("restore-batch $email") }

    /** Gives a cloud game a new head, as if another device had synced [bytes]. */
    fun cloudHead(gameId: String, bytes: ByteArray) {
        control.apply("head $gameId ${Base64.getEncoder().encodeToString(bytes)}")
    }
}

class StandInRule : ExternalResource() {
    init { StandInServer.start() }

    override fun before() {
        StandInServer.reset()
        // lifecycle's AndroidViewModelFactory.getInstance keeps the first Application JVM-wide; Robolectric
        // makes a new one per test, so without this every later AppViewModel would run on the first test's app.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
