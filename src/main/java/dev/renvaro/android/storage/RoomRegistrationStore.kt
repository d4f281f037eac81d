/*
 * Adapts the DAO to RegistrationStore for the signed-in account. It reads that account's enabled
 * linked registrations, maps them to RegisteredSave values, and passes apply results straight back
 * to the DAO.
 */
package dev.renvaro.android.storage

import dev.renvaro.android.data.RenvaRoDao
import dev.renvaro.android.sync.RegisteredSave
import dev.renvaro.android.sync.RegistrationStore

internal class RoomRegistrationStore(
    private val dao: RenvaRoDao,
    private val accountId: () -> String?
) : RegistrationStore {
    override suspend fun linkedAndEnabled(): List<RegisteredSave> {
        // The account id is read again on every call. With no signed-in account the call throws,
        // rather than returning an empty list.
        val account = accountId() ?: throw IllegalArgumentException("Sign in before syncing local saves.")

        return dao.enabledLinkedGames(account).map { registration ->
            RegisteredSave(
                gameSaveId = registration.gameSaveId,
                gameCode = registration.expectedGameCode,
                displayName = registration.displayName,
                documentUri = registration.documentUri,
                lastAppliedHash = registration.lastAppliedHash
            )
        }
    }

    override suspend fun markApplied(gameSaveId: String, sourceHash: String, outputHash: String, backupPath: String) {
        dao.markApplied(gameSaveId, sourceHash, outputHash, backupPath)
    }
}
