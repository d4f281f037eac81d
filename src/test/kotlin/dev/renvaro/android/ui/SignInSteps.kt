package dev.renvaro.android.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.renvaro.android.MainActivity
import dev.renvaro.android.testing.StandInServer

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Signs in on the sign-in screen as a user would and waits for My PC. */
internal fun AppRule.signInThroughTheApp(email: String = StandInServer.EMAIL, password: String = StandInServer.PASSWORD) {
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNode(hasText("Sign in") and hasClickAction()).performClick()
    waitUntil(30_000) { activity.model.displayUi.value.route == "workspace" && !activity.model.ui.value.busy }
}

/** Opens the app menu and picks [entry]. */
internal fun AppRule.openFromAppMenu(entry: String) {
    runOnUiThread { activity.model.openAppMenu() }
    waitUntil { activity.model.appChrome.value.appMenuOpen }
    onNode(hasText(entry) and hasClickAction()).performClick()
}

/**
 * Robolectric gives activities a display-associated context only with this property, which
 * `Activity.getDisplay()` (the second-display host) needs.
 */
class ActivityContexts : org.junit.rules.ExternalResource() {
    override fun before() {
        System.setProperty("robolectric.createActivityContexts", "true")
    }
}
