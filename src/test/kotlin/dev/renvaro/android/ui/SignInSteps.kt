package dev.renvaro.android.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.renvaro.android.MainActivity
import dev.renvaro.android.testing.StandInServer
import org.robolectric.Shadows.shadowOf

internal typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** Signs in on the sign-in screen as a user would and waits for My PC. */
internal fun AppRule.signInThroughTheApp(email: String = StandInServer.EMAIL, password: String = StandInServer.PASSWORD) {
    dismissStartUpdateOffer()
    onNodeWithText("Email").performTextInput(email)
    onNodeWithText("Password").performTextInput(password)
    onNode(hasText("Sign in") and hasClickAction()).performClick()
    idleUntil(60_000) { activity.model.displayUi.value.route == "workspace" && !activity.model.ui.value.busy }
    settleMyPc()
}

/**
 * compose.waitUntil only runs the compose clock; results that network threads post to the main
 * looper (Dispatchers.Main) land only when the looper is drained, so each check drains it first.
 */
internal fun AppRule.idleUntil(timeoutMillis: Long = 1_000, condition: () -> Boolean) =
    waitUntil(timeoutMillis) { shadowOf(Looper.getMainLooper()).idle(); condition() }

/**
 * Waits until My PC has loaded and takes input. Sign-in refreshes it, and so does My PC's route
 * when it is first drawn: the wait is made again after the pending frames have run.
 */
internal fun AppRule.settleMyPc() = repeat(2) {
    waitForIdle()
    idleUntil(60_000) {
        val pc = activity.model.workspace.state.value
        pc.workspace != null && !pc.loading && !pc.refreshing && !pc.mutating && !pc.interactionBlocked && !pc.actionLoading
    }
}

/**
 * The stand-in's seeded release is newer than this build, so the start offers it: "Later"
 * dismisses it before the test goes on.
 */
internal fun AppRule.dismissStartUpdateOffer() {
    val update = activity.model.appUpdate
    idleUntil(30_000) {
        update.value.promptVisible || (!update.value.checking && (update.value.status != null || update.value.error != null))
    }
    if (update.value.promptVisible) {
        onNodeWithText("Later").performClick()
        waitUntil { !update.value.promptVisible }
    }
}

/** Opens the app menu and picks [entry]. */
internal fun AppRule.openFromAppMenu(entry: String) {
    runOnUiThread { activity.model.openAppMenu() }
    waitUntil { activity.model.appChrome.value.appMenuOpen }
    // The menu opens scrolled to the current page's entry, so entries above it (Sync All) are not composed.
    onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(entry) and hasClickAction())
    onNode(hasText(entry) and hasClickAction()).performClick()
}
