/*
 * Runs MainActivity on a 1920x1080dp screen and drives it with gamepad key events and added or
 * removed displays. press dispatches one KeyEvent marked SOURCE_GAMEPAD through the activity on
 * the UI thread, and tap sends a down and then an up. idle advances the main looper's clock, so
 * timed work such as held-key repeats and display callbacks runs. The display tests set the
 * build's manufacturer and model through ShadowBuild before idling, and every check reads the
 * workspace state from the activity's model.
 */
package dev.renvaro.android.ui

import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import dev.renvaro.android.MainActivity
import dev.renvaro.android.testing.StandInRule
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDisplayManager

/** From the running app: the lower screen on an AYN Thor and controller input. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-mdpi")
class ControllerAndDisplayTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val model get() = compose.activity.model

    private fun idle(millis: Long) {
        // idleFor runs the main looper's tasks that fall due within the window. It is run on the
        // UI thread.
        compose.runOnUiThread { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)) }
    }

    private fun press(keyCode: Int, action: Int) {
        val now = SystemClock.uptimeMillis()
        // The arguments are down time, event time, action and key code, then repeat count 0, meta
        // state 0, device id 1, scan code 0, flags 0, and the gamepad source.
        val event = KeyEvent(now, now, action, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD)
        compose.runOnUiThread { compose.activity.dispatchKeyEvent(event) }
    }

    private fun tap(keyCode: Int) {
        press(keyCode, KeyEvent.ACTION_DOWN)
        press(keyCode, KeyEvent.ACTION_UP)
    }


    @Test
    fun withoutASecondDisplayNothingIsPresented() {
        ShadowBuild.setManufacturer("AYN")
        ShadowBuild.setModel("Thor")
        // Two seconds of looper time let the app act on the new manufacturer and model.
        idle(2_000)
        assertFalse(model.workspace.state.value.presentationActive)
    }

    @Test
    fun theThorsLowerScreenGetsThePresentationAndLosesItWithTheDisplay() {
        ShadowBuild.setManufacturer("AYN")
        ShadowBuild.setModel("Thor")
        // Adds an external display configured as w1240dp-h1080dp next to the main one.
        val lower = ShadowDisplayManager.addDisplay("w1240dp-h1080dp-mdpi", Display.TYPE_EXTERNAL)
        idle(2_000)
        assertTrue(model.workspace.state.value.presentationActive)
        // While signed out, the presentation shows this prompt on the added display.
        compose.onNodeWithText("Sign in on the primary screen to open your Cloud PC.").assertExists()

        // Removing the display must end the presentation after the looper runs.
        ShadowDisplayManager.removeDisplay(lower)
        idle(2_000)
        assertFalse(model.workspace.state.value.presentationActive)
    }

    @Test
    fun menuOpensTheAppMenu() {
        compose.signInThroughTheApp()
        tap(KeyEvent.KEYCODE_BUTTON_START)
        // The key is handled asynchronously, so the test waits for the menu flag rather than
        // asserting at once.
        compose.waitUntil { model.appChrome.value.appMenuOpen }
        compose.onNodeWithText("Page controls").assertExists()
    }

    @Test
    fun aHeldDpadDirectionMovesTheMyPcCursorRepeatedlyUntilReleased() {
        compose.signInThroughTheApp()
        val start = model.workspace.state.value.cursor
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)
        // 400 ms of held time is expected to move the cursor exactly three slots. This ties the
        // test to the app's repeat timing.
        idle(400)
        val held = model.workspace.state.value.cursor
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)
        // After the release, more idle time must not move the cursor, so the repeat stops on
        // ACTION_UP.
        idle(400)
        assertEquals(start.gameSlot + 3, held.gameSlot)
        assertEquals(held, model.workspace.state.value.cursor)
    }

    @Test
    fun myPcControllerCommandsToggleTheOverviewAndStepTheBox() {
        compose.signInThroughTheApp()
        tap(KeyEvent.KEYCODE_BUTTON_X)
        // X shows the overview and a second X hides it.
        compose.waitUntil { model.workspace.state.value.overviewVisible }
        tap(KeyEvent.KEYCODE_BUTTON_X)
        compose.waitUntil { !model.workspace.state.value.overviewVisible }
        val box = model.workspace.state.value.selectedBox
        tap(KeyEvent.KEYCODE_BUTTON_R1)
        // R1 moves to another box and L1 must return to the same one.
        compose.waitUntil { model.workspace.state.value.selectedBox != box }
        tap(KeyEvent.KEYCODE_BUTTON_L1)
        compose.waitUntil { model.workspace.state.value.selectedBox == box }
    }
}
