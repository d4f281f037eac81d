/*
 * Holds the app's session and screen state for the UI, and drives the application-wide stores,
 * database, token vault and API from coroutines on viewModelScope. Per-account data comes from
 * activeAccountId through flatMapLatest into games and backups, so clearing the account id empties
 * both. Sign-in, sign-out, account deletion and API switching each bump authEpoch and reset the
 * shared stores. Longer tasks capture the epoch, token and account first and abort if any of them
 * changed before they commit. Most account and game operations run through work, which serializes
 * them on one mutex and turns the outcome into ui, while appUpdate follows its own path from check
 * to download to installer handoff.
 */
package dev.renvaro.android

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import dev.renvaro.android.controller.ControllerAnalogScroll
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.network.CloudGame
import dev.renvaro.android.saves.GameSaveAction
import dev.renvaro.android.saves.GameSavesUiStore
import dev.renvaro.android.sync.ConflictResolution
import dev.renvaro.android.sync.SyncOutcome
import dev.renvaro.android.update.AndroidRelease
import dev.renvaro.android.update.AppUpdateCheckCoordinator
import dev.renvaro.android.update.AppUpdateCheckOutcome
import dev.renvaro.android.update.AppUpdateCheckResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Passed as maxAgeMs to the update coordinator for startup and foreground checks: 6 × 60 × 60 ×
 * 1,000 = 21,600,000 ms.
 */
private const val FOREGROUND_UPDATE_CHECK_MAX_AGE_MS = 6L * 60L * 60L * 1_000L
/**
 * Shorter limit of 15 × 60 × 1,000 = 900,000 ms, used by sync and prepareSyncPreview.
 */
private const val PRE_SYNC_UPDATE_CHECK_MAX_AGE_MS = 15L * 60L * 1_000L

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val app = application as RenvaRoApplication
    /**
     * Incremented by login, logout, deleteAccount and setApiEnvironment. Async work compares the
     * value it captured against this one to detect that the session changed underneath it.
     */
    internal var authEpoch = 0L
    /**
     * Seeded from the vault's stored account id. It is null while signed out, and also for an
     * install that holds only a token; that second case makes init call
     * restoreLegacyAccountIdentity.
     */
    internal val activeAccountId = MutableStateFlow(app.tokenVault.accountId())

    /**
     * Switches to the DAO's game query for whichever account is active and drops the previous
     * query; with no account it emits an empty list. WhileSubscribed(5_000) keeps the query alive
     * for five seconds after the last collector leaves.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val games = activeAccountId.flatMapLatest { accountId ->
        accountId?.let(app.database.dao()::observeGames) ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Same per-account switching as games, applied to the backup rows.
     */
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val backups = activeAccountId.flatMapLatest { accountId ->
        accountId?.let(app.database.dao()::observeBackups) ?: flowOf(emptyList())
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Shared by work, sync and prepareSyncPreview: busy, a message, or a sync result. Most writers
     * replace the whole state, so setting busy also drops any earlier message.
     */
    val ui = MutableStateFlow(UiState())
    /**
     * Clamped on read as well as in setBackupRetention, so an out-of-range stored value still
     * lands in range (3 → 5, 50 → 20).
     */
    val backupRetention = MutableStateFlow(app.settings.getInt("backup-retention", 5).coerceIn(5, 20))
    /**
     * Read from the vault token on every access, so it can be true while activeAccountId is still
     * null.
     */
    val signedIn: Boolean get() = app.tokenVault.get() != null
    val cloudGames = MutableStateFlow<List<CloudGame>>(emptyList())
    val appUpdate = MutableStateFlow(AppUpdateUiState())
    val apiEnvironment = MutableStateFlow(app.apiEnvironment())
    val appChrome = MutableStateFlow(AppChromeUiState())
    /**
     * Number of refreshUpdateAvailability calls in flight; the checking flag is cleared only when
     * this drops to zero.
     */
    private var activeUpdateCheckWaiters = 0
    /**
     * Version code the user dismissed. showUpdateOffer will not reopen the prompt for that same
     * code unless ignoreDismissal is set. It is cleared when a check reports the app current or
     * when a download starts.
     */
    private var dismissedUpdateVersionCode: Int? = null
    internal val controllerAnalogScroll = ControllerAnalogScroll()
    val gameSavesUi = GameSavesUiStore()
    val workspace = app.workspace
    val events = app.events
    val nationalDex = app.nationalDex
    val guide = app.guide
    /**
     * Starts with no route and blocked until updateDisplayUi reports the visible screen.
     */
    internal val displayUi = MutableStateFlow(DisplayUiState(signedIn = signedIn))
    private val operationMutex = Mutex()
    /**
     * Given the elapsed-realtime clock rather than wall time, so cache ages do not jump when the
     * user changes the clock.
     */
    private val updateChecks = AppUpdateCheckCoordinator(
        BuildConfig.VERSION_CODE,
        updateChecksSource(app.appUpdates),
        ElapsedRealtimeMillis
    )

    /**
     * Runs once per ViewModel: an automatic update check, a collector that passes every games
     * emission to LinkedGameIdsCollector, and pruning of the Dex selection whenever the workspace
     * value actually changes.
     */
    init {
        checkForUpdates(manual = false)
        viewModelScope.launch {
            games.collect(LinkedGameIdsCollector(this@AppViewModel))
        }
        viewModelScope.launch {
            workspace.state
                .map { it.workspace }
                .distinctUntilChanged()
                .collect { nationalDex.pruneStaleSelection(it) }
        }
        // A token without an account id means an older install, so the account is looked up and
        // its rows are claimed. A token with an account id but a pending claim marker means an
        // earlier claim did not finish, so it is retried.
        if (signedIn && activeAccountId.value == null) restoreLegacyAccountIdentity()
        else if (signedIn && app.tokenVault.isLegacyClaimPending()) retryLegacyAccountClaim()
    }

    /**
     * Clears the previous session and every store before signing in, then verifies the user and
     * claims legacy rows. After each network step it checks that no newer auth change happened and
     * that the vault still holds this token. Only after all checks pass is the account id
     * persisted and published, which re-points games and backups.
     */
    fun login(email: String, password: String, done: () -> Unit) = viewModelScope.launch {
        // The epoch this attempt owns. Any later login, logout or API switch moves authEpoch on,
        // and the checks below then throw.
        val epoch = authEpoch + 1
        authEpoch = epoch
        work {
            app.tokenVault.clear()
            activeAccountId.value = null
            displayUi.value = DisplayUiState(signedIn = false)
            workspace.reset()
            events.reset()
            nationalDex.reset()
            guide.reset()
            gameSavesUi.reset()
            appChrome.value = AppChromeUiState()
            val response = app.api.login(email, password)
            // A logout or newer login that happened while the request was out throws here; work
            // shows the message in ui.
            if (epoch != authEpoch) error("Sign-in was cancelled")
            app.tokenVault.set(response.token)
            val user = app.api.currentUser()
            if (epoch != authEpoch || app.tokenVault.get() != response.token) error("Sign-in changed before account verification completed")
            // Legacy rows are claimed before the account id is published, so the games flow
            // already includes them when it switches to this account.
            claimLegacyAccountRows(user.id)
            if (epoch != authEpoch || app.tokenVault.get() != response.token) error("Sign-in changed before account data was prepared")
            app.tokenVault.setAccountId(user.id)
            // The claim marker is cleared only after the account id is stored; a marker left
            // pending is picked up by retryLegacyAccountClaim on the next start.
            app.tokenVault.setLegacyClaimPending(false)
            activeAccountId.value = user.id
            displayUi.value = DisplayUiState(signedIn = true)
            // done runs before the workspace refresh but still inside work, so ui stays busy until
            // the refresh returns.
            done()
            workspace.refresh(resetPageIndexes = false)
        }
    }

    /**
     * The server deletion runs first. If it throws, no local state is touched and work shows the
     * error. After it succeeds, local backups, the token and every store are cleared.
     */
    fun deleteAccount(done: () -> Unit) = viewModelScope.launch {
        work {
            app.api.deleteAccount()
            // Once the cloud account is gone, nothing may keep using the dead token.
            authEpoch += 1
            app.backupStore.deleteAll()
            app.tokenVault.clear()
            activeAccountId.value = null
            displayUi.value = DisplayUiState(signedIn = false)
            cloudGames.value = emptyList()
            workspace.reset()
            events.reset()
            nationalDex.reset()
            guide.reset()
            gameSavesUi.reset()
            appChrome.value = AppChromeUiState()
            done()
        }
    }

    /**
     * Synchronous and outside work, so it runs even while an operation is busy. Bumping the epoch
     * first makes in-flight login and link tasks fail their session checks.
     */
    fun logout(done: () -> Unit) {
        authEpoch += 1; app.tokenVault.clear(); activeAccountId.value = null; displayUi.value = DisplayUiState(signedIn = false); workspace.reset(); events.reset(); nationalDex.reset(); guide.reset(); gameSavesUi.reset(); appChrome.value = AppChromeUiState(); done(); }

    /**
     * AddGameTask runs under the shared operation mutex and reports through ui.
     */
    fun addGame(displayName: String, gameCode: String, uri: Uri, done: () -> Unit) = viewModelScope.launch {
        work { AddGameTask(this@AppViewModel, uri, displayName, gameCode, done).run() }
    }

    /**
     * Replaces the list wholesale; on failure the previous list stays and work shows the error.
     */
    fun refreshCloudGames() = viewModelScope.launch { work { cloudGames.value = app.api.listGames() } }

    fun linkCloudGame(game: CloudGame, uri: Uri, done: () -> Unit) = viewModelScope.launch {
        work { LinkCloudGameTask(this@AppViewModel, game, uri, done).run() }
    }

    fun restore(game: GameRegistration) = viewModelScope.launch { work { restoreGame(game) } }

    /**
     * Sets busy directly rather than through work and blocks workspace interaction. The pre-sync
     * update check uses the 15-minute limit and holds back its prompt until the sync result is in.
     * The workspace always refreshes afterwards; the Dex and guide refresh only when the sync
     * applied changes and they had already loaded data.
     */
    fun sync(resolution: ConflictResolution = ConflictResolution.ABORT, done: () -> Unit) = viewModelScope.launch {
        // Stays blocked until updateDisplayUi recomputes the flag from the foreground route.
        workspace.interactionBlocked = true
        ui.value = UiState(busy = true)
        val updateCheck = refreshUpdateAvailability(manual = false, maxAgeMs = PRE_SYNC_UPDATE_CHECK_MAX_AGE_MS, showPrompt = false)
        val summary = app.coordinator.syncAll(resolution)
        // Replacing ui clears busy and carries the outcome to the UI.
        ui.value = UiState(syncResult = summary)
        workspace.refresh(resetPageIndexes = false)
        if (summary is SyncOutcome.Applied) {
            // A null catalog or response means the screen never loaded, so no request is made for
            // it.
            if (nationalDex.state.value.catalog != null) nationalDex.refresh(false)
            if (guide.state.value.response != null) guide.refresh()
        }
        done()
        // The update offer is shown only after the sync result has been applied.
        updateCheck?.availableRelease?.let { showUpdateOffer(it, ignoreDismissal = false) }
    }

    /**
     * Refused while busy or while a workspace change is in progress. Otherwise it fetches a fresh
     * workspace and calls done only if that succeeded.
     */
    fun prepareSyncPreview(done: () -> Unit) {
        if (ui.value.busy) return
        if (workspace.state.value.mutating) {
            ui.value = UiState(message = "Finish the current My PC change before opening Sync All.")
            return
        }
        // Busy is set before launching, so a second tap is rejected by the check above.
        ui.value = UiState(busy = true)
        viewModelScope.launch {
            val updateCheck = refreshUpdateAvailability(manual = false, maxAgeMs = PRE_SYNC_UPDATE_CHECK_MAX_AGE_MS, showPrompt = false)
            val result = workspace.refreshFresh(resetPageIndexes = false)
            val error = result.error
            // A null workspace with no error also counts as a failure and gets the fallback
            // message.
            if (error != null || result.workspace == null) {
                ui.value = UiState(message = error ?: "My PC could not be refreshed before Sync All.")
            } else {
                ui.value = UiState()
                done()
                // ignoreDismissal = true with the BEFORE_SYNC context shows the offer even for a
                // version the user dismissed earlier.
                updateCheck?.availableRelease?.let {
                    showUpdateOffer(it, ignoreDismissal = true, context = AppUpdatePromptContext.BEFORE_SYNC)
                }
            }
        }
    }

    /**
     * Acts on the game whose action menu is open and does nothing when none is. Only the sync
     * toggle acts at once; relink, unlink and delete record a request in gameSavesUi keyed by
     * gameSaveId.
     */
    fun activateSelectedGameSaveAction(action: GameSaveAction) {
        val game = gameSavesUi.state.value.actionMenuGame ?: return
        when (action) {
            GameSaveAction.TOGGLE_SYNC -> {
                gameSavesUi.closeActionMenu()
                // Closes the menu first, then writes the opposite of the current enabled flag
                // through setEnabled.
                setEnabled(game, !game.enabled)
            }
            GameSaveAction.RELINK_DOCUMENT -> gameSavesUi.requestRelink(game.gameSaveId)
            GameSaveAction.UNLINK_DEVICE -> gameSavesUi.requestUnlink(game.gameSaveId)
            GameSaveAction.DELETE_REGISTRATION -> gameSavesUi.requestDelete(game.gameSaveId)
            GameSaveAction.CLOSE -> gameSavesUi.closeActionMenu()
        }
    }

    /**
     * The row must belong to the signed-in account. The session is captured before the document
     * work and checked again after it, so a sign-out, account switch or API switch during persist
     * and validate throws instead of saving. Only documentUri changes on the row.
     */
    fun relinkDocument(game: GameRegistration, uri: Uri, done: () -> Unit = {}) =
        viewModelScope.launch {
            work {
                val session = captureAuthSession()
                require(game.accountId == session.accountId) { "This Game Save belongs to a different signed-in account." }
                val documentUri = prepareLocalSave(uri)
                requireCurrentSession(session)
                app.database.dao().save(game.copy(documentUri = documentUri))
                done()
            }
        }

    fun unlinkFromDevice(game: GameRegistration) = viewModelScope.launch {
        work {
            // Removes only the local row; no API call is made.
            app.database.dao().delete(game)
            workspace.refresh(resetPageIndexes = false)
        }
    }

    /**
     * The server is updated first; if that throws, the local row keeps its old value.
     */
    fun setEnabled(game: GameRegistration, enabled: Boolean) = viewModelScope.launch {
        work {
            app.api.setGameEnabled(game.gameSaveId, enabled)
            app.database.dao().save(game.copy(enabled = enabled))
            workspace.refresh(resetPageIndexes = false)
        }
    }

    // The game is deleted on the server first. If that call throws, the local row stays and the
    // error appears as the work message.
    fun deleteGame(game: GameRegistration) = viewModelScope.launch { work { DeleteGameTask(this@AppViewModel, game).run() } }

    /**
     * Clamped to 5..20 (2 → 5, 30 → 20). The preference is saved with apply, so the disk write
     * happens in the background while the flow updates at once.
     */
    fun setBackupRetention(value: Int) {
        val normalized = value.coerceIn(5, 20)
        app.settings.edit().putInt("backup-retention", normalized).apply()
        backupRetention.value = normalized
    }

    /**
     * Access is persisted before the document is validated; either call throwing aborts the link
     * before any row is written.
     */
    internal suspend fun prepareLocalSave(uri: Uri): String {
        val documentUri = uri.toString()
        app.documents.persist(uri)
        app.documents.validate(uri)
        return documentUri
    }

    /**
     * Snapshot of epoch, account id, token and environment taken when a link starts. Throws with a
     * sign-in message if either the account id or the token is missing.
     */
    internal fun captureAuthSession(): AuthSession {
        val epoch = authEpoch
        val accountId = requireNotNull(activeAccountId.value) { "Sign in before linking a Game Save." }
        val token = requireNotNull(app.tokenVault.get()) { "Sign in before linking a Game Save." }
        return AuthSession(epoch, accountId, token, apiEnvironment.value)
    }

    // Rejects a link whose account, token, or API environment changed while it was in flight.
    internal fun requireCurrentSession(expected: AuthSession) {
        require(
            expected.epoch == authEpoch &&
                expected.accountId == activeAccountId.value &&
                expected.token == app.tokenVault.get() &&
                expected.environment == apiEnvironment.value
        ) { "Your account or API changed while the save was being linked. Please choose the save again." }
    }

    fun clearMessage() { ui.value = ui.value.copy(message = null) }

    /**
     * The app menu opens only when signed in and idle. Opening controller help replaces the whole
     * chrome state, so it also closes the app menu.
     */
    fun openAppMenu() { if (signedIn && !ui.value.busy) appChrome.value = AppChromeUiState(appMenuOpen = true) }
    fun closeAppMenu() { appChrome.update { it.copy(appMenuOpen = false) } }
    fun openControllerHelp() { appChrome.value = AppChromeUiState(controllerHelpVisible = true) }
    fun closeControllerHelp() { appChrome.update { it.copy(controllerHelpVisible = false) } }
    fun closeAppChrome() { appChrome.value = AppChromeUiState() }

    fun toggleDevApi() = setApiEnvironment(apiEnvironment.value.opposite())

    // Changing the target is a security boundary: clear every session artifact so no
    // token, account workspace, or synchronization state can cross it.
    fun setApiEnvironment(target: ApiEnvironment) {
        // Refused while an operation, a workspace mutation or event staging is in progress; the
        // current state is kept and only a message is added.
        if (ui.value.busy || workspace.state.value.mutating || events.state.value.staging) {
            ui.value = ui.value.copy(
                message = "Finish the current operation before switching API environments."
            )
            return
        }
        // Choosing the current target is a no-op and keeps the session.
        if (apiEnvironment.value == target) return
        val wasSignedIn = signedIn
        // app.setApiEnvironment persists the choice and returns the new base URL. Session state is
        // cleared only after that succeeds; if persisting throws, the session and environment stay
        // as they were.
        runCatching { app.setApiEnvironment(target) }.onSuccess { baseUrl ->
            apiEnvironment.value = target
            authEpoch += 1
            app.tokenVault.clear()
            activeAccountId.value = null
            displayUi.value = DisplayUiState(signedIn = false)
            cloudGames.value = emptyList()
            appChrome.value = AppChromeUiState()
            workspace.reset()
            events.reset()
            nationalDex.reset()
            guide.reset()
            gameSavesUi.reset()
            // The message names the new base URL and adds a sign-in hint only if a session was
            // dropped.
            ui.value = ui.value.copy(
                message = "API switched to $baseUrl" +
                    if (wasSignedIn) " Sign in again to use your ${target.displayName.lowercase()} account." else ""
            )
        }.onFailure {
            ui.value = ui.value.copy(message = it.message ?: "Could not switch API environments.")
        }
    }

    /**
     * Skipped while a download runs or an installer is waiting. Defaults to a manual check, which
     * may show the prompt.
     */
    fun checkForUpdates(manual: Boolean = true) {
        val state = appUpdate.value
        if (state.downloading || state.pendingInstallerApk != null) return
        viewModelScope.launch { refreshUpdateAvailability(manual, FOREGROUND_UPDATE_CHECK_MAX_AGE_MS, true) }
    }

    /**
     * Returns null without checking while a download or installer handoff owns the card. Otherwise
     * it returns the coordinator's result, even when the card is then left alone. Manual checks
     * write a status and clear error; automatic ones keep the previous status and error.
     */
    private suspend fun refreshUpdateAvailability(
        manual: Boolean,
        maxAgeMs: Long,
        showPrompt: Boolean
    ): AppUpdateCheckResult? {
        val snapshot = appUpdate.value
        if (snapshot.downloading || snapshot.pendingInstallerApk != null) return null
        // Lets overlapping checks share one checking flag: two checks started together keep it
        // true until both finish (2 → 1 → 0).
        activeUpdateCheckWaiters += 1
        try {
            appUpdate.update { state ->
                state.copy(
                    checking = true,
                    status = if (manual) "Checking updates.example for updates…" else state.status,
                    error = if (manual) null else state.error
                )
            }
            // Manual checks pass force = true; automatic ones rely on maxAgeMs alone.
            val result = updateChecks.check(maxAgeMs = maxAgeMs, force = manual)
            val current = appUpdate.value
            // Download/install state owns the card after a manifest has already been
            // obtained; a slower background refresh must neither replace its version
            // nor clear its progress, verified installer, or durable failure.
            if (current.downloading || current.pendingInstallerApk != null) return result
            when (val outcome = result.outcome) {
                is AppUpdateCheckOutcome.Available -> {
                    appUpdate.update { state ->
                        state.copy(
                            available = outcome.release,
                            status = "RenvaRo ${outcome.release.version} is available.",
                            error = if (manual) null else state.error
                        )
                    }
                    if (showPrompt) showUpdateOffer(outcome.release, manual)
                }
                AppUpdateCheckOutcome.Current -> {
                    // A current result forgets the dismissal, so a later release can prompt again.
                    dismissedUpdateVersionCode = null
                    appUpdate.update { state ->
                        state.copy(
                            available = null,
                            promptVisible = false,
                            status = when {
                                manual -> "RenvaRo is up to date."
                                // An automatic check clears the status only when result.checkedNow
                                // is set; otherwise the previous status stays.
                                result.checkedNow -> null
                                else -> state.status
                            },
                            error = if (manual) null else state.error
                        )
                    }
                }
                is AppUpdateCheckOutcome.Unavailable -> {
                    // A failed check falls back to a release found earlier, if the outcome carries
                    // one. The prompt stays visible only in that case.
                    val knownAvailable = outcome.knownAvailable
                    val message = if (knownAvailable != null) {
                        "Could not refresh update status. RenvaRo ${knownAvailable.version} was previously found."
                    } else {
                        "Could not check for updates. ${outcome.error.message ?: "Try again later."}"
                    }
                    appUpdate.update { state ->
                        state.copy(
                            available = knownAvailable,
                            promptVisible = state.promptVisible && knownAvailable != null,
                            status = message,
                            error = if (manual) message else state.error
                        )
                    }
                    if (showPrompt && knownAvailable != null) showUpdateOffer(knownAvailable, manual)
                }
            }
            return result
        } finally {
            // Keeps the counter from going below zero.
            activeUpdateCheckWaiters = (activeUpdateCheckWaiters - 1).coerceAtLeast(0)
            if (activeUpdateCheckWaiters == 0) appUpdate.update { it.copy(checking = false) }
        }
    }

    /**
     * Always records the release as available, but makes the prompt newly visible only when
     * nothing else holds the screen: no download, pending installer, busy operation, message, open
     * modal or update error. A prompt already visible stays visible.
     */
    private fun showUpdateOffer(
        release: AndroidRelease,
        ignoreDismissal: Boolean,
        context: AppUpdatePromptContext = AppUpdatePromptContext.GENERAL
    ) {
        appUpdate.update { state ->
            val workspaceAvailable = !state.downloading &&
                state.pendingInstallerApk == null &&
                !ui.value.busy &&
                ui.value.message == null &&
                !appChrome.value.modalOpen &&
                state.error == null
            // With version code 42 dismissed, a release with code 42 is not prompted unless
            // ignoreDismissal is set, while code 43 is.
            val canPrompt = workspaceAvailable && (
                ignoreDismissal ||
                    dismissedUpdateVersionCode != release.versionCode
                )
            state.copy(
                available = release,
                promptVisible = state.promptVisible || canPrompt,
                promptContext = when {
                    // A prompt already shown before Sync All keeps that reason.
                    state.promptVisible && state.promptContext == AppUpdatePromptContext.BEFORE_SYNC ->
                        state.promptContext
                    canPrompt -> context
                    else -> state.promptContext
                }
            )
        }
    }

    /**
     * Needs a known release and a card that is not checking, downloading or waiting on an
     * installer. Reopens the prompt to show progress and clears the dismissal and any error.
     */
    fun downloadUpdate() {
        val release = appUpdate.value.available ?: return
        if (appUpdate.value.checking || appUpdate.value.downloading || appUpdate.value.pendingInstallerApk != null) return
        dismissedUpdateVersionCode = null
        appUpdate.update {
            it.copy(
                promptVisible = true,
                downloading = true,
                downloadProgress = null,
                status = "Downloading RenvaRo ${release.version}…",
                error = null
            )
        }
        viewModelScope.launch {
            // Progress is published only when the whole percentage changes. An unknown or zero
            // total gives null; 512 of 2,048 bytes gives 25.
            var lastPercent: Int? = null
            runCatching {
                app.appUpdates.download(release) { downloaded, total ->
                    val percent = total?.takeIf { it > 0 }?.let {
                        (downloaded * 100L / it).coerceIn(0L, 100L).toInt()
                    }
                    if (percent != lastPercent) {
                        lastPercent = percent
                        appUpdate.update { it.copy(downloadProgress = percent) }
                    }
                }
            }.onSuccess { installer ->
                appUpdate.update {
                    // A set pendingInstallerApk blocks further checks and downloads until
                    // installerOpened, installPermissionDenied or installerFailed clears it.
                    it.copy(
                        promptVisible = false,
                        promptContext = AppUpdatePromptContext.GENERAL,
                        downloading = false,
                        downloadProgress = 100,
                        pendingInstallerApk = installer.absolutePath,
                        status = "Download verified. Opening Android's installer…"
                    )
                }
            }.onFailure { error ->
                val message = "Could not prepare the update. ${error.message ?: "Try again later."}"
                // Because error is set, showUpdateOffer will not reopen the prompt until
                // clearUpdateError runs.
                appUpdate.update {
                    it.copy(
                        promptVisible = false,
                        promptContext = AppUpdatePromptContext.GENERAL,
                        downloading = false,
                        downloadProgress = null,
                        status = message,
                        error = message
                    )
                }
            }
        }
    }

    /**
     * Ignored mid-download. It remembers the offered version code, so later offers skip it unless
     * ignoreDismissal is set.
     */
    fun dismissUpdatePrompt() {
        if (appUpdate.value.downloading) return
        dismissedUpdateVersionCode = appUpdate.value.available?.versionCode
        appUpdate.update { it.copy(promptVisible = false, promptContext = AppUpdatePromptContext.GENERAL) }
    }

    /**
     * Opening the installer also counts as dismissing that version, so later automatic offers skip
     * it.
     */
    fun installerOpened() {
        dismissedUpdateVersionCode = appUpdate.value.available?.versionCode
        appUpdate.update {
            it.copy(
                pendingInstallerApk = null,
                status = "Android's installer is open. Review and confirm the update there."
            )
        }
    }

    /**
     * Clears only the pending path; the downloaded release stays in available.
     */
    fun installPermissionDenied() {
        appUpdate.update {
            it.copy(
                pendingInstallerApk = null,
                status = "Install permission was not granted. You can try again from Settings."
            )
        }
    }

    /**
     * Setting error keeps new update prompts hidden until clearUpdateError.
     */
    fun installerFailed(error: Throwable) {
        val message = "Could not open Android's installer. ${error.message ?: "Try again from Settings."}"
        appUpdate.update { it.copy(pendingInstallerApk = null, status = message, error = message) }
    }

    fun clearUpdateError() { appUpdate.update { it.copy(error = null) } }

    /**
     * Rebuilds display state from the route and the current sign-in. Workspace interaction is
     * unblocked only when the workspace route is in the foreground.
     */
    fun updateDisplayUi(route: String?, blocked: Boolean) {
        val next = DisplayUiState(route, blocked, signedIn)
        displayUi.value = next
        workspace.interactionBlocked = !next.workspaceForeground
    }

    private suspend fun work(block: suspend () -> Unit) {
        // One thread-safe owner prevents two coroutines from both observing an idle
        // state and then turning one user action into concurrent work.
        operationMutex.withLock {
            // Any Throwable from the block becomes ui.message, using a generic text when the error
            // has no message.
            ui.value = UiState(busy = true)
            try { block(); ui.value = UiState() } catch (error: Throwable) { ui.value = UiState(message = error.message ?: "Operation failed") }
        }
    }

    // Older installations stored only the bearer token, no account id. Restore the
    // account id and claim the legacy rows of the games the API lists for this account.
    private fun restoreLegacyAccountIdentity() = viewModelScope.launch {
        // The checks are repeated before and after claiming: the epoch and token must be
        // unchanged, and no login may have set an account id in the meantime.
        val epoch = authEpoch
        val initialToken = app.tokenVault.get() ?: return@launch
        runCatching {
            val user = app.api.currentUser()
            val visibleIds = app.api.listGames().mapTo(mutableSetOf()) { it.id }
            user to visibleIds
        }.onSuccess { (user, visibleIds) ->
            if (epoch != authEpoch || app.tokenVault.get() != initialToken || activeAccountId.value != null) return@onSuccess
            claimLegacyAccountRows(user.id, visibleIds)
            if (epoch != authEpoch || app.tokenVault.get() != initialToken || activeAccountId.value != null) return@onSuccess
            app.tokenVault.setAccountId(user.id)
            app.tokenVault.setLegacyClaimPending(false)
            activeAccountId.value = user.id
            displayUi.update { it.copy(signedIn = true) }
            workspace.refresh()
        }.onFailure {
            // A failure is reported only while the session that started the lookup is still
            // current.
            if (epoch == authEpoch && app.tokenVault.get() == initialToken) {
                ui.value = ui.value.copy(
                    message = "Sign in again to restore access to this device's existing save links. " +
                        (it.message ?: "The account could not be verified.")
                )
            }
        }
    }

    /**
     * Gets the set of game ids the API lists for this account before claiming.
     */
    internal suspend fun claimLegacyAccountRows(accountId: String) {
        val visibleIds = app.api.listGames().mapTo(mutableSetOf()) { it.id }
        claimLegacyAccountRows(accountId, visibleIds)
    }

    private suspend fun claimLegacyAccountRows(accountId: String, visibleIds: Set<String>) {
        // An empty id set skips the transaction entirely.
        if (visibleIds.isEmpty()) return
        // Games and backups are claimed in one Room transaction, so a failure leaves neither
        // claimed.
        app.database.withTransaction {
            val dao = app.database.dao()
            dao.claimLegacyGames(accountId, visibleIds)
            dao.claimLegacyBackups(accountId, visibleIds)
        }
    }

    // Retries a legacy row claim that finished before the pending marker was cleared.
    private fun retryLegacyAccountClaim() = viewModelScope.launch {
        val epoch = authEpoch
        val token = app.tokenVault.get() ?: return@launch
        val accountId = activeAccountId.value ?: return@launch
        // The marker is cleared only if the claim succeeded and the session is unchanged;
        // otherwise it stays pending for the next start.
        if (runCatching { claimLegacyAccountRows(accountId) }.isSuccess &&
            epoch == authEpoch && app.tokenVault.get() == token && activeAccountId.value == accountId
        ) {
            app.tokenVault.setLegacyClaimPending(false)
        }
    }

    /**
     * The values captureAuthSession records; requireCurrentSession compares every field.
     */
    internal data class AuthSession(
        val epoch: Long,
        val accountId: String,
        val token: String,
        val environment: ApiEnvironment
    )

}
