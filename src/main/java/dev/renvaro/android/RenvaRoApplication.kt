/*
 * Owns the process-wide singletons, each built lazily on first use: database, token vault,
 * document access, API client, stores and sync coordinator. The API client reads the token and the
 * base URL through function references, so a new token or API environment applies to later
 * requests without rebuilding it. One private SharedPreferences file holds the device id, backup
 * retention and the dev-API flag.
 */
package dev.renvaro.android

import android.app.Application
import android.content.Context
import android.os.Build
import dev.renvaro.android.data.AppDatabase
import dev.renvaro.android.dex.NationalDexStore
import dev.renvaro.android.events.EventStore
import dev.renvaro.android.guide.GuideStore
import dev.renvaro.android.network.RenvaRoApi
import dev.renvaro.android.security.TokenVault
import dev.renvaro.android.storage.PrivateBackupStore
import dev.renvaro.android.storage.RoomRegistrationStore
import dev.renvaro.android.storage.SafDocumentAccess
import dev.renvaro.android.sync.SyncCoordinator
import dev.renvaro.android.sync.SyncDevice
import dev.renvaro.android.update.AppUpdateRepository
import dev.renvaro.android.workspace.WorkspaceStore
import java.util.UUID

class RenvaRoApplication : Application() {
    val database: AppDatabase by lazy { AppDatabase.create(this) }
    val tokenVault: TokenVault by lazy { TokenVault(this) }
    val documents: SafDocumentAccess by lazy { SafDocumentAccess(contentResolver) }

    /**
     * Generated once and saved with commit, throwing if the write fails, so the device keeps the
     * same sync identity across launches.
     */
    private val deviceId: String by lazy {
        settings.getString("sync-device-id", null) ?: UUID.randomUUID().toString().also {
            check(settings.edit().putString("sync-device-id", it).commit()) {
                "Could not persist this device's sync identity."
            }
        }
    }

    /**
     * Manufacturer and model are trimmed; blanks are dropped and an equal pair appears once. If
     * both are blank the label is "Android", and the result is capped at 80 characters.
     */
    private val deviceLabel: String by lazy {
        val manufacturer = Build.MANUFACTURER.trim()
        val model = Build.MODEL.trim()
        listOf(manufacturer, model)
            .filter(String::isNotBlank)
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android" }
            .take(80)
    }

    val api: RenvaRoApi by lazy {
        RenvaRoApi(tokenVault::get, SyncDevice(deviceId, deviceLabel), ::apiBaseUrl)
    }
    val appUpdates: AppUpdateRepository by lazy { AppUpdateRepository(this) }
    val workspace: WorkspaceStore by lazy { WorkspaceStore(api, settings) }
    val events: EventStore by lazy {
        // Committing an event stage refreshes the workspace.
        EventStore(api, onStageCommitted = { workspace.refresh(resetPageIndexes = false) })
    }
    val nationalDex: NationalDexStore by lazy { NationalDexStore(api, settings) }
    val guide: GuideStore by lazy { GuideStore(api) }
    val backupStore: PrivateBackupStore by lazy {
        PrivateBackupStore(this, database.dao(), documents)
    }
    val settings by lazy { getSharedPreferences("renvaro-settings", Context.MODE_PRIVATE) }
    val coordinator: SyncCoordinator by lazy {
        // Retention is read from settings on each call, so a new value applies to the next sync.
        SyncCoordinator(
            RoomRegistrationStore(database.dao(), tokenVault::accountId),
            documents,
            backupStore,
            api,
            { settings.getInt("backup-retention", 5) }
        )
    }

    /**
     * Uses production unless the dev flag has been set.
     */
    fun apiBaseUrl(): String =
        if (settings.getBoolean(USE_DEV_API_KEY, false)) {
            DEV_API_BASE_URL
        } else {
            "https://app-prod.example/"
        }

    fun apiEnvironment(): ApiEnvironment =
        ApiEnvironment.fromDevelopmentEnabled(settings.getBoolean(USE_DEV_API_KEY, false))

    /**
     * Persists the selected API environment and returns the base URL it resolves to.
     */
    fun setApiEnvironment(environment: ApiEnvironment): String {
        // An unchanged selection writes nothing. A failed commit throws, which the view model
        // reports as a message.
        if (apiEnvironment() == environment) return apiBaseUrl()
        check(settings.edit().putBoolean(USE_DEV_API_KEY, environment.usesDevelopmentApi).commit()) {
            "Could not persist the selected API environment."
        }
        return apiBaseUrl()
    }

    companion object {
        const val DEV_API_BASE_URL = "https://app-dev.example/"
        private const val USE_DEV_API_KEY = "use-dev-api"
    }
}
