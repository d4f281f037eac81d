/*
 * Hosts the app's Compose UI and sits between the device and the view model. Controller key and
 * motion events become ControllerCommand values, which go either to this activity's browse
 * handlers for the screen in the foreground or on to Compose focus. A SecondaryDisplayHost is
 * built in onCreate and then started, stopped and closed with the activity lifecycle.
 * reconnectDisplays may relaunch the activity on another display; the old and new instances meet
 * through the companion's shared registry and a request id carried in the intent extras, and the
 * new one confirms the move in onCreate. While started, the activity also passes a pending update
 * APK to the system installer, asking for the install permission first when it is missing.
 */
package dev.renvaro.android

import android.app.ActivityOptions
import android.content.Intent
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import dev.renvaro.android.controller.ControllerCommand
import dev.renvaro.android.controller.ControllerDirectionSource
import dev.renvaro.android.controller.ControllerHeldDirectionRepeater
import dev.renvaro.android.controller.ControllerInputMapper
import dev.renvaro.android.controller.EventsBrowseAction
import dev.renvaro.android.controller.EventsControllerRouting
import dev.renvaro.android.controller.NationalDexControllerRouting
import dev.renvaro.android.controller.eventsBrowseAction
import dev.renvaro.android.controller.eventsControllerRouting
import dev.renvaro.android.controller.nationalDexControllerRouting
import dev.renvaro.android.controller.preferredControllerStick
import dev.renvaro.android.controller.shouldDispatchEventsBrowseCommand
import dev.renvaro.android.controller.shouldDispatchNationalDexBrowseCommand
import dev.renvaro.android.controller.shouldRouteStickToVerticalScroll
import dev.renvaro.android.controller.standardNavigationKeyCode
import dev.renvaro.android.display.SecondaryDisplayHost
import dev.renvaro.android.display.ThorDisplayCandidate
import dev.renvaro.android.display.ThorDisplayHandoffProgress
import dev.renvaro.android.display.ThorDisplayHandoffRegistry
import dev.renvaro.android.display.ThorDisplayRecoveryAction
import dev.renvaro.android.display.decideThorDisplayHandoff
import dev.renvaro.android.display.decideThorDisplayRecovery
import dev.renvaro.android.display.dismissSecondaryPresentationAfterGuideClose
import dev.renvaro.android.display.retainSecondaryPresentationOnPause
import dev.renvaro.android.display.shouldStartThorDisplayHandoff
import dev.renvaro.android.events.EventControllerZone
import dev.renvaro.android.ui.RenvaRoApp
import dev.renvaro.android.ui.theme.RenvaRoTheme
import dev.renvaro.android.update.UpdateInstaller
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first access; onCreate already reads it while building the secondary host,
     * so it exists before any input is dispatched.
     */
    val model: AppViewModel by ViewModelLazy(
        AppViewModel::class,
        ActivityViewModelStoreProvider(this),
        ActivityViewModelFactoryProvider(this),
        ActivityViewModelCreationExtrasProvider(null, this),
    )

    /**
     * True only between onResume and onPause; closePinnedGuide reads it to decide whether the
     * presentation should stop along with the guide.
     */
    private val _primaryActivityResumed = MutableStateFlow(false)
    val primaryActivityResumed: StateFlow<Boolean> = _primaryActivityResumed.asStateFlow()

    // The installer waits here while Android's install-permission screen is open.
    private var installerApkAwaitingPermission: String? = null
    /**
     * Registered while the activity is constructed, as AndroidX requires before STARTED. It runs
     * whatever result code comes back, because only the permission state matters. The path is
     * cleared before the check so a later update can start a new request, and a null path means no
     * request of ours was waiting.
     */
    private val installPermissionRequest = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        val apk = installerApkAwaitingPermission ?: return@registerForActivityResult
        installerApkAwaitingPermission = null
        if (UpdateInstaller.canRequestInstall(this)) openInstaller(apk) else model.installPermissionDenied()
    }

    /**
     * Repeats held d-pad and analog directions in lifecycleScope; onPause resets it so no repeat
     * keeps firing while the activity is in the background.
     */
    private val heldDirections = ControllerHeldDirectionRepeater(lifecycleScope, onDirection = heldDirectionDispatcher(this))
    /**
     * Assigned first thing in onCreate; onResume, onPause, onDestroy, reconnectDisplays and
     * closePinnedGuide all rely on that.
     */
    private lateinit var secondaryDisplayHost: SecondaryDisplayHost
    // The stick stays on vertical scrolling until it leaves it sideways (shouldRouteStickToVerticalScroll).
    private var stickScrolling = false
    /**
     * Passed to shouldStartThorDisplayHandoff as the record of an automatic relaunch; only
     * automatic attempts set it, so manual retries leave it untouched.
     */
    private var automaticThorHandoffAttempted = false
    /**
     * Request id and target display id of the relaunch in flight, or null when none is pending; it
     * is cleared when the launch throws or the timeout check reports TIMED_OUT.
     */
    private var pendingThorHandoff: Pair<Long, Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The active flag goes to presentationActiveSetter for the workspace, and
        // dualDisplayActive reads presentationActive back from the workspace state.
        secondaryDisplayHost = SecondaryDisplayHost(
            this,
            content = { info -> SecondaryDisplayContent(this)(info) },
            onActiveChanged = presentationActiveSetter(model.workspace),
            onFailure = { Log.w(TAG, "Second display failed", it) },
        )
        // Runs before the UI is set, so an instance started by a handoff can finish its source as
        // early as possible.
        confirmThorDisplayHandoff(intent)
        setContent {
            RenvaRoTheme {
                RenvaRoApp(model, onReconnectDisplays = { reconnectDisplays(manualRetry = true) })
            }
        }
        // Update checks run only while the activity is started; they are cancelled on stop and
        // start again on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { runContinuousUpdateChecks() }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // distinctUntilChanged keeps one path from reopening the installer on every state
                // emission, and filterNotNull drops cleared states. Each restart begins a fresh
                // collection, so the current path arrives again; handOffToInstaller ignores it
                // while a permission request is waiting.
                model.appUpdate.map { it.pendingInstallerApk }.distinctUntilChanged().filterNotNull().collect(::handOffToInstaller)
            }
        }
        // The automatic attempt at start; a handoff started from here counts against
        // automaticThorHandoffAttempted.
        reconnectDisplays(manualRetry = false)
    }

    override fun onResume() {
        super.onResume()
        _primaryActivityResumed.value = true
        secondaryDisplayHost.start()
    }

    override fun onPause() {
        _primaryActivityResumed.value = false
        // Held repeats and analog scrolling stop here so no movement carries on while the activity
        // is paused.
        heldDirections.reset()
        model.controllerAnalogScroll.stop()
        // The presentation survives a pause only when retainSecondaryPresentationOnPause allows it
        // for the sign-in state and the guide's lower-display-only mode.
        if (!retainSecondaryPresentationOnPause(model.signedIn, model.guide.state.value.lowerDisplayOnly)) {
            secondaryDisplayHost.stop()
        }
        super.onPause()
    }

    override fun onDestroy() {
        secondaryDisplayHost.close()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys with no controller meaning take the normal path untouched.
        val command = ControllerInputMapper.mapKeyCode(event.keyCode) ?: return super.dispatchKeyEvent(event)
        if (command == ControllerCommand.MENU) {
            // The menu opens once per physical press; the key's up event and its repeats are still
            // consumed.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) model.openAppMenu()
            return true
        }
        if (activityHandles(command)) {
            if (command.isDirectional) {
                when (event.action) {
                    // Both down and up go to the repeater, with the system repeat count, so it can
                    // start and stop its own repeating.
                    KeyEvent.ACTION_DOWN -> heldDirections.onDpadKeyDown(command, event.repeatCount)
                    KeyEvent.ACTION_UP -> heldDirections.onDpadKeyUp(command)
                }
            } else if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // Other handled buttons fire once on the first down and come in as DPAD with
                // repeated false; their up events are consumed without action.
                dispatchHeldDirection(ControllerDirectionSource.DPAD, command, repeated = false)
            }
            return true
        }
        // Gamepad buttons reach Compose focus as the standard keys they stand for.
        val standardKeyCode = command.standardNavigationKeyCode()
        // Only gamepad buttons are rewritten, and only when the command has a standard key
        // different from the one pressed; everything else is passed on as it came.
        if (KeyEvent.isGamepadButton(event.keyCode) && standardKeyCode != null && standardKeyCode != event.keyCode) {
            return super.dispatchKeyEvent(event.remappedTo(standardKeyCode))
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        // Only controller ACTION_MOVE events are read here; any other motion takes the normal
        // path.
        if (!event.isControllerMotion() || event.action != MotionEvent.ACTION_MOVE) return super.onGenericMotionEvent(event)
        // Chooses one stick from three axis pairs, so whichever stick is in use drives both
        // scrolling and directions.
        val stick = preferredControllerStick(
            event.getAxisValue(MotionEvent.AXIS_X),
            event.getAxisValue(MotionEvent.AXIS_Y),
            event.getAxisValue(MotionEvent.AXIS_Z),
            event.getAxisValue(MotionEvent.AXIS_RZ),
            event.getAxisValue(MotionEvent.AXIS_RX),
            event.getAxisValue(MotionEvent.AXIS_RY),
        )
        val scroll = model.controllerAnalogScroll
        // Scroll mode needs an active vertical owner; without one it drops to false, even if the
        // stick is still deflected.
        stickScrolling = scroll.hasVerticalOwner && shouldRouteStickToVerticalScroll(stick, stickScrolling)
        if (stickScrolling) {
            // Any held analog direction is released, and the stick's y value drives the scroll;
            // the hat is not read in this branch.
            heldDirections.updateAnalog(null)
            scroll.updateVertical(stick.y)
            return true
        }
        // Zeroing the vertical speed makes a scroll stop as soon as the stick leaves scroll mode.
        scroll.updateVertical(0f)
        val command = ControllerInputMapper.mapMotionAxes(
            event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y),
            stick.x,
            stick.y,
        )
        // A command this activity does not take ends any held analog direction and goes to the
        // normal path.
        if (command != null && !activityHandles(command)) {
            heldDirections.updateAnalog(null)
            return super.onGenericMotionEvent(event)
        }
        // A null command (stick centred and no hat) releases the held direction; the event is
        // consumed either way.
        heldDirections.updateAnalog(command)
        return true
    }

    /**
     * A direction or button from the controller, first press or held repeat, for the screen in
     * the foreground: My PC, the Events browser or the National Dex browser.
     */
    internal fun dispatchHeldDirection(source: ControllerDirectionSource, command: ControllerCommand, repeated: Boolean) {
        // Read once per call; the first foreground flag that is set wins, and with none set the
        // command is dropped.
        val display = model.displayUi.value
        when {
            display.workspaceForeground -> dispatchWorkspaceCommand(command)
            display.eventsForeground -> {
                val events = model.events.state.value
                // Filters by repeat, controller zone and dual-display state before any mapping
                // happens.
                if (!shouldDispatchEventsBrowseCommand(command, repeated, events.controllerZone, dualDisplayActive())) return
                // A null action means the command has no meaning in the current zone, and nothing
                // happens.
                when (eventsBrowseAction(command, events.controllerZone, dualDisplayActive())) {
                    EventsBrowseAction.PREVIOUS_EVENT -> model.events.stepEvent(-1)
                    EventsBrowseAction.NEXT_EVENT -> model.events.stepEvent(1)
                    EventsBrowseAction.PREVIOUS_GAME -> model.events.stepGame(-1)
                    EventsBrowseAction.NEXT_GAME -> model.events.stepGame(1)
                    EventsBrowseAction.FOCUS_GAMES -> model.events.focusControllerZone(EventControllerZone.GAMES)
                    EventsBrowseAction.FOCUS_EVENTS -> model.events.focusControllerZone(EventControllerZone.EVENTS)
                    EventsBrowseAction.OPEN_DETAILS -> model.events.openSelectedDetails()
                    EventsBrowseAction.BACK -> onBackPressedDispatcher.onBackPressed()
                    EventsBrowseAction.SEARCH -> model.events.openSearch()
                    null -> Unit
                }
            }
            display.nationalDexForeground -> {
                // Commands not listed below, and repeats that fail this filter, are ignored.
                if (!shouldDispatchNationalDexBrowseCommand(command, repeated)) return
                val dex = model.nationalDex
                when (command) {
                    // Moves are (dx, dy) with negative dy meaning up, the same as on the workspace
                    // below.
                    ControllerCommand.UP -> dex.moveController(0, -1)
                    ControllerCommand.DOWN -> dex.moveController(0, 1)
                    ControllerCommand.LEFT -> dex.moveController(-1, 0)
                    ControllerCommand.RIGHT -> dex.moveController(1, 0)
                    ControllerCommand.CONFIRM -> dex.controllerActivate()
                    ControllerCommand.CANCEL -> onBackPressedDispatcher.onBackPressed()
                    ControllerCommand.OVERVIEW -> dex.openSearch()
                    else -> Unit
                }
            }
        }
    }

    /** The guide leaves the lower screen; the presentation stops too while this screen is away. */
    internal fun closePinnedGuide() {
        model.guide.hideFromLowerDisplay()
        // The presentation also stops when dismissSecondaryPresentationAfterGuideClose says so for
        // the current resumed flag.
        if (dismissSecondaryPresentationAfterGuideClose(primaryActivityResumed.value)) secondaryDisplayHost.stop()
    }

    /**
     * Every command is fed straight to the workspace or the view model, with no filtering by
     * repeat.
     */
    private fun dispatchWorkspaceCommand(command: ControllerCommand) {
        val workspace = model.workspace
        when (command) {
            ControllerCommand.UP -> workspace.moveCursor(0, -1)
            ControllerCommand.DOWN -> workspace.moveCursor(0, 1)
            ControllerCommand.LEFT -> workspace.moveCursor(-1, 0)
            ControllerCommand.RIGHT -> workspace.moveCursor(1, 0)
            ControllerCommand.CONFIRM -> workspace.activateFocusedSlot()
            ControllerCommand.CANCEL -> workspace.controllerBack()
            ControllerCommand.PREV_BOX -> workspace.previousBox()
            ControllerCommand.NEXT_BOX -> workspace.nextBox()
            ControllerCommand.NEXT_GAME -> workspace.nextGame()
            ControllerCommand.BULK_SELECT -> workspace.toggleBulkSelection()
            ControllerCommand.OVERVIEW -> workspace.toggleOverview()
            ControllerCommand.MENU -> model.openAppMenu()
        }
    }

    /** True when this activity's own handling takes the command on the screen in the foreground. */
    private fun activityHandles(command: ControllerCommand): Boolean {
        val display = model.displayUi.value
        return when {
            // While the workspace chrome menu is open, the activity takes no command, so
            // controller input reaches that menu through Compose focus.
            display.workspaceForeground -> !model.workspace.state.value.chromeMenuOpen
            display.eventsForeground -> {
                val events = model.events.state.value
                // Open details, a direct confirmation or search change the routing; only
                // ACTIVITY_BROWSE keeps the command in this activity.
                eventsControllerRouting(
                    eventsForeground = true,
                    detailsOpen = events.detailsEventId != null,
                    directConfirmationOpen = events.pendingDirectEventId != null,
                    searchOpen = events.searchOpen,
                    command = command,
                ) == EventsControllerRouting.ACTIVITY_BROWSE
            }
            display.nationalDexForeground -> {
                val dex = model.nationalDex.state.value
                // browseReady stays false until a catalog is loaded, so until then the routing
                // decides without the browse grid.
                nationalDexControllerRouting(
                    nationalDexForeground = true,
                    dualDisplay = dualDisplayActive(),
                    controllerModalActive = dex.controllerModalActive,
                    browseReady = dex.catalog != null,
                    command = command,
                ) == NationalDexControllerRouting.ACTIVITY_BROWSE
            }
            else -> false
        }
    }

    /**
     * Reads the presentation flag from the workspace state rather than asking the secondary host.
     */
    private fun dualDisplayActive(): Boolean = model.workspace.state.value.presentationActive

    /**
     * Reconnect from the app menu or controller help, and once automatically at start: on an AYN
     * Thor opened on its lower panel the app moves to the top panel; otherwise the lower screen is
     * looked for again.
     */
    private fun reconnectDisplays(manualRetry: Boolean) {
        // If the host display cannot be read, the secondary screen is reconciled instead of
        // attempting a move.
        val host = hostDisplay() ?: return secondaryDisplayHost.forceReconcile()
        val decision = decideThorDisplayRecovery(
            Build.MANUFACTURER,
            Build.MODEL,
            host.displayId,
            Display.DEFAULT_DISPLAY,
            thorDisplayCandidates(),
        )
        // NONE and FORCE_RECONCILE act alike; a relaunch without a target display id does nothing.
        when (decision.action) {
            ThorDisplayRecoveryAction.NONE,
            ThorDisplayRecoveryAction.FORCE_RECONCILE -> secondaryDisplayHost.forceReconcile()
            ThorDisplayRecoveryAction.RELAUNCH_ON_DEFAULT_TOP ->
                decision.targetDisplayId?.let { relaunchOnDisplay(it, manualRetry) }
        }
    }

    private fun relaunchOnDisplay(targetDisplayId: Int, manualRetry: Boolean) {
        // The gate sees the manual flag, whether an automatic try already happened, and the target
        // of any pending handoff.
        if (!shouldStartThorDisplayHandoff(manualRetry, automaticThorHandoffAttempted, pendingThorHandoff?.second, targetDisplayId)) return
        if (!manualRetry) automaticThorHandoffAttempted = true
        // The registry entry must exist before the launch so the new instance can confirm it in
        // onCreate.
        val requestId = thorDisplayHandoffs.begin(this, targetDisplayId)
        pendingThorHandoff = requestId to targetDisplayId
        // NEW_TASK with MULTIPLE_TASK starts a separate instance in its own task, which can then
        // open on the target display.
        val relaunch = Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            .putExtra(EXTRA_THOR_HANDOFF_REQUEST, requestId)
            .putExtra(EXTRA_THOR_HANDOFF_TARGET, targetDisplayId)
        try {
            startActivity(relaunch, ActivityOptions.makeBasic().setLaunchDisplayId(targetDisplayId).toBundle())
        } catch (error: RuntimeException) {
            thorDisplayHandoffs.cancel(requestId)
            pendingThorHandoff = null
            Log.w(TAG, "Could not move to the top screen", error)
            return
        }
        // The new instance confirms and finishes this one; without it the request times out.
        lifecycleScope.launch {
            delay(THOR_HANDOFF_TIMEOUT_MS)
            // If the new instance confirmed and finished this one, lifecycleScope is cancelled on
            // destroy and this check never runs.
            val pending = pendingThorHandoff ?: return@launch
            // When the current display cannot be read, the pending handoff is left as it is.
            val current = hostDisplay()?.displayId ?: return@launch
            // Only a TIMED_OUT result on the final check cancels the request; any other result
            // leaves it pending.
            if (decideThorDisplayHandoff(pending.second, current, finalCheck = true) == ThorDisplayHandoffProgress.TIMED_OUT) {
                thorDisplayHandoffs.cancel(pending.first)
                pendingThorHandoff = null
            }
        }
    }

    private fun confirmThorDisplayHandoff(intent: Intent?) {
        // A missing extra reads as 0, so 0 means the intent is not a handoff.
        val requestId = intent?.getLongExtra(EXTRA_THOR_HANDOFF_REQUEST, 0L) ?: return
        if (requestId == 0L) return
        // A missing target reads as INVALID_DISPLAY, which decideThorDisplayHandoff then judges
        // against the current display.
        val target = intent.getIntExtra(EXTRA_THOR_HANDOFF_TARGET, Display.INVALID_DISPLAY)
        val current = hostDisplay()?.displayId ?: return
        // The non-final check confirms only once this instance is on the requested display.
        if (decideThorDisplayHandoff(target, current, finalCheck = false) != ThorDisplayHandoffProgress.CONFIRMED) return
        // The registry returns the instance that started the move, if it still has one, and that
        // instance is finished.
        thorDisplayHandoffs.confirm(requestId, this, current).sourceToFinish?.finish()
    }

    // As in SecondaryDisplayHost, a display that cannot be read skips the pass.
    private fun hostDisplay(): Display? = runCatching {
        // From API 30 the activity's own display is used; older versions fall back to the default
        // display. runCatching turns any exception into null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay
        }
    }.getOrNull()

    private fun thorDisplayCandidates(): List<ThorDisplayCandidate> {
        // Without a DisplayManager there are no candidates.
        val manager = getSystemService(DisplayManager::class.java) ?: return emptyList()
        // Displays with no current mode are skipped. A display counts as available only when it is
        // valid and on, private displays are never trusted for automatic placement, and sizes are
        // physical mode pixels.
        return manager.displays.mapNotNull { display ->
            val mode = display.mode ?: return@mapNotNull null
            ThorDisplayCandidate(
                displayId = display.displayId,
                available = display.isValid && display.state == Display.STATE_ON,
                trustedForAutomaticPlacement = display.flags and Display.FLAG_PRIVATE == 0,
                width = mode.physicalWidth,
                height = mode.physicalHeight,
                refreshRate = mode.refreshRate,
            )
        }
    }

    private fun handOffToInstaller(apk: String) {
        // One permission request at a time; a path arriving while another waits is dropped.
        if (installerApkAwaitingPermission != null) return
        if (UpdateInstaller.canRequestInstall(this)) {
            openInstaller(apk)
            return
        }
        // Stored before the launch so the result callback can find it.
        installerApkAwaitingPermission = apk
        try {
            installPermissionRequest.launch(UpdateInstaller.permissionIntent(this))
        } catch (error: RuntimeException) {
            // If the permission screen cannot be launched, the path is cleared and the failure
            // goes to the view model.
            installerApkAwaitingPermission = null
            model.installerFailed(error)
        }
    }

    private fun openInstaller(apk: String) {
        try {
            // installerOpened is reported only after startActivity returns without throwing.
            startActivity(UpdateInstaller.installerIntent(this, File(apk)))
            model.installerOpened()
        } catch (error: RuntimeException) {
            model.installerFailed(error)
        }
    }

    private companion object {
        const val TAG = "RenvaRo"
        const val EXTRA_THOR_HANDOFF_REQUEST = "dev.renvaro.android.THOR_HANDOFF_REQUEST"
        const val EXTRA_THOR_HANDOFF_TARGET = "dev.renvaro.android.THOR_HANDOFF_TARGET"
        /**
         * Three seconds after a relaunch, the timeout check cancels the handoff unless it was
         * confirmed.
         */
        const val THOR_HANDOFF_TIMEOUT_MS = 3_000L

        // Shared by the instance that starts a handoff and the one it starts on the top panel.
        val thorDisplayHandoffs = ThorDisplayHandoffRegistry<MainActivity>()
    }
}
