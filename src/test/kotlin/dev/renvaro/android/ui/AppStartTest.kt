/*
 * Launches MainActivity against StandInServer and checks three things: the signed-out start
 * screen, a sign-in that reaches My PC and survives the activity being recreated, and a refused
 * password. StandInRule has order 0, so the server is reset before the Compose rule starts the
 * activity. signIn dismisses the start-up update offer, types into the Email and Password fields,
 * and clicks the clickable Sign in node.
 */
package dev.renvaro.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.renvaro.android.MainActivity
import dev.renvaro.android.RenvaRoApplication
import dev.renvaro.android.testing.StandInRule
import dev.renvaro.android.testing.StandInServer
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app starts on sign-in and signs in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    /**
     * Order 1 starts the activity only after the server reset.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun signIn(password: String) {
        compose.dismissStartUpdateOffer()
        compose.onNodeWithText("Email").performTextInput(StandInServer.EMAIL)
        compose.onNodeWithText("Password").performTextInput(password)
        // hasClickAction keeps a node with the same text but no click action from matching.
        compose.onNode(hasText("Sign in") and hasClickAction()).performClick()
    }

    /** Also the README's start: it saves the first screen as target/start-screen.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun signedOutTheAppOpensOnSignIn() {
        compose.onNodeWithText("Email").assertExists()
        compose.onNodeWithText("Password").assertExists()
        // The fields being on screen isn't enough. The model's route must also settle on signin.
        compose.waitUntil { compose.activity.model.displayUi.value.route == "signin" }
        assertFalse(compose.activity.model.signedIn)

        val root = compose.activity.window.decorView
        // Under NATIVE graphics mode the decor view is drawn into a bitmap with real pixels, sized
        // to the window's root view.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // A relative path, resolved against the working directory. Its parent folder is created if
        // missing.
        val file = File("target/start-screen.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen: ${file.absolutePath}")
    }

    @Test
    fun signingInReachesMyPcAndKeepsTheSession() {
        signIn(StandInServer.PASSWORD)
        // Up to 30 seconds, since sign-in goes through the server before the route changes.
        compose.waitUntil(30_000) { compose.activity.model.displayUi.value.route == "workspace" }
        assertTrue("message: ${compose.activity.model.ui.value.message}", compose.activity.model.signedIn)
        val vault = (compose.activity.application as RenvaRoApplication).tokenVault
        assertNotNull(vault.get())
        assertNotNull(vault.accountId())
        // The next start opens on My PC.
        compose.activity.recreate()
        compose.waitUntil(30_000) { compose.activity.model.displayUi.value.route == "workspace" }
    }

    @Test
    fun aWrongPasswordStaysSignedOutAndShowsTheServersMessage() {
        signIn("wrong-password")
        // Wait for any message first, then check that the server's text is the one shown.
        compose.waitUntil(30_000) { compose.activity.model.ui.value.message != null }
        compose.onNodeWithText("Incorrect e-mail or password.", substring = true).assertExists()
        assertFalse(compose.activity.model.signedIn)
        compose.onNodeWithText("Email").assertExists()
    }
}
