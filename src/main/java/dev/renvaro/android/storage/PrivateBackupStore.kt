package dev.renvaro.android.storage

import android.content.Context
import dev.renvaro.android.data.BackupRecord
import dev.renvaro.android.data.GameRegistration
import dev.renvaro.android.data.LEGACY_ACCOUNT_ID
import dev.renvaro.android.data.RenvaRoDao
import dev.renvaro.android.sync.BackupHandle
import dev.renvaro.android.sync.BackupStore
import dev.renvaro.android.sync.PreparedSource
import dev.renvaro.android.sync.RegisteredSave
import dev.renvaro.android.sync.SyncCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Backups of the physical save files, kept in the app's private files (left out of cloud backups
 * and device transfers) and recorded per account through the DAO.
 */
class PrivateBackupStore(
    context: Context,
    private val dao: RenvaRoDao,
    private val documents: SafDocumentAccess,
) : BackupStore {
    private val directory = File(context.filesDir, "backups")

    override suspend fun hasSpace(requiredBytes: Long): Boolean = withContext(Dispatchers.IO) {
        directory.mkdirs()
        directory.usableSpace >= requiredBytes
    }

    override suspend fun create(syncRunId: String, source: PreparedSource): BackupHandle {
        val gameSaveId = source.registration.gameSaveId
        val file = File(directory, "$gameSaveId-$syncRunId.sav")
        withContext(Dispatchers.IO) {
            directory.mkdirs()
            FileOutputStream(file).use { stream ->
                stream.write(source.physicalBytes)
                stream.flush()
                // On storage before the document is touched.
                stream.fd.sync()
            }
        }
        val sha256 = SyncCoordinator.sha256(source.physicalBytes)
        dao.addBackup(
            BackupRecord(
                gameSaveId = gameSaveId,
                syncRunId = syncRunId,
                path = file.absolutePath,
                sha256 = sha256,
                createdAtEpochMs = System.currentTimeMillis(),
                accountId = dao.game(gameSaveId)?.accountId ?: LEGACY_ACCOUNT_ID,
            ),
        )
        return BackupHandle(gameSaveId, file.absolutePath, sha256)
    }

    override suspend fun restore(handle: BackupHandle, document: RegisteredSave) {
        val bytes = withContext(Dispatchers.IO) { File(handle.path).readBytes() }
        // A backup that changed on disk is never written over the save.
        require(SyncCoordinator.sha256(bytes) == handle.sha256) { "${document.displayName} backup is damaged." }
        documents.write(document.documentUri, bytes)
    }

    /** Newest first, so everything past the first [count] backups is removed. */
    override suspend fun retainLatest(gameSaveId: String, count: Int) {
        for (record in dao.backups(gameSaveId).drop(count)) {
            withContext(Dispatchers.IO) { File(record.path).delete() }
            dao.deleteBackup(record)
        }
    }

    suspend fun restoreLatest(game: GameRegistration) {
        val record = dao.backups(game.gameSaveId).firstOrNull() ?: error("${game.displayName} has no backup yet.")
        restore(
            BackupHandle(record.gameSaveId, record.path, record.sha256),
            RegisteredSave(game.gameSaveId, game.expectedGameCode, game.displayName, game.documentUri, game.lastAppliedHash),
        )
    }

    /** Removes every backup file; the account they belonged to is gone. */
    suspend fun deleteAll() {
        withContext(Dispatchers.IO) { directory.deleteRecursively() }
    }
}
