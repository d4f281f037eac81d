/*
 * Runs one all-or-nothing sync pass over every linked and enabled save. It reads each physical
 * file, splits out its logical payload, asks the server to prepare one output per save, and checks
 * every output against local hashes and sizes. It then backs up all files, writes them, and reads
 * each one back before asking the server to complete the run and marking each registration
 * applied. Any exception after writing starts restores the backups in reverse order, reports the
 * run as failed to the server, and becomes a SyncOutcome.Failed. The mutable stage and currentGame
 * variables advance with the work so the catch block can name where, and on which save, the
 * failure happened.
 */
package dev.renvaro.android.sync

import java.io.IOException
import java.security.MessageDigest
import java.util.Base64

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Coordinates prepare, durable backups, verified writes, ledger advancement, and retention. */
class SyncCoordinator internal constructor(
    private val registrations: RegistrationStore,
    private val documents: LocalDocumentAccess,
    private val backups: BackupStore,
    private val api: SyncApi,
    private val backupRetention: () -> Int = { 5 },
) {
    // Any Exception is turned into an outcome instead of propagating. Applied is returned only
    // after every output was written and verified and the server confirmed. Conflict is returned
    // only for a conflict raised before prepare returned.
    suspend fun syncAll(
        resolution: ConflictResolution = ConflictResolution.ABORT,
    ): SyncOutcome = withContext(Dispatchers.IO) {
        // Stays null until api.prepare returns; the catch block uses this both to decide whether a
        // conflict is reportable and whether to call api.fail.
        var prepared: PreparedRun? = null
        var games: List<RegisteredSave> = emptyList()
        var currentGame: RegisteredSave? = null
        var stage = "LOAD_REGISTRATIONS"
        // Set just before the first document write, so a failure during backups or validation
        // leaves files untouched and triggers no restore.
        var localWritesStarted = false
        // Backup handles are paired with their registration in creation order, so rollback can
        // walk them in reverse and the ledger step can find each save's backup path.
        val backupHandles = mutableListOf<Pair<BackupHandle, RegisteredSave>>()
        // Filled during validation and checked again just before writing, so the written bytes
        // must equal the bytes that passed validation.
        val expectedPhysicalOutputHashes = mutableMapOf<String, String>()
        try {
            games = registrations.linkedAndEnabled()
            require(games.isNotEmpty()) { "Link and enable at least one save on this device before syncing." }
            // Duplicates are rejected up front because later lookups use single(), which throws
            // when two entries match.
            require(games.map { it.gameSaveId }.distinct().size == games.size) { "Duplicate game registration." }
            // Build one logical payload per fixed physical file before any network request.
            val sources = buildList {
                for (game in games) {
                    stage = "READ_LOCAL_SAVE"
                    currentGame = game
                    val physicalBytes = documents.read(game.documentUri)
                    require(physicalBytes.isNotEmpty()) { "${game.displayName} could not be read." }
                    // The capture is stored as the source's envelope so that materialize can later
                    // rebuild the physical file around a new logical payload.
                    val capture = Gen123RtcFooterEnvelope.capture(game.gameCode, physicalBytes)
                    require(capture.logicalBytes.isNotEmpty()) { "${game.displayName} did not contain a logical save payload." }
                    add(
                        PreparedSource(
                            game,
                            physicalBytes,
                            sha256(physicalBytes),
                            capture.logicalBytes,
                            sha256(capture.logicalBytes),
                            capture,
                        ),
                    )
                }
            }
            // currentGame is cleared so a prepare failure is not attributed to the last save that
            // was read.
            stage = "PREPARE_SYNC"
            currentGame = null
            // A SyncConflictException thrown here leaves prepared null and backupHandles empty,
            // which is the only case the catch block reports as SyncOutcome.Conflict.
            val preparedSyncRun = api.prepare(sources, resolution)
            prepared = preparedSyncRun
            stage = "VALIDATE_PREPARED_OUTPUT"
            require(preparedSyncRun.protocolVersion == 2) {
                "The server does not support conflict-safe sync yet. No local files were changed."
            }
            require(preparedSyncRun.status == "READY") { "The server did not prepare the linked-save output set." }
            val outputIds = preparedSyncRun.outputs.map { it.gameSaveId }
            val requestIds = games.map { it.gameSaveId }
            // Three checks together reject short, duplicated or foreign output sets. For example,
            // with games A and B and outputs A and A, the size check passes at 2, but the distinct
            // count is 1, so the run fails here.
            require(
                preparedSyncRun.outputs.size == games.size &&
                    outputIds.distinct().size == games.size &&
                    outputIds.toSet() == requestIds.toSet(),
            ) { "The prepared output set is incomplete or contains duplicates." }
            for (item in preparedSyncRun.outputs) {
                val source = sources.single { it.registration.gameSaveId == item.gameSaveId }
                currentGame = source.registration
                // The server's originalHash must equal the logical hash read locally, so the plan
                // is known to be based on exactly this revision.
                require(item.originalHash == source.logicalSha256) {
                    "The server prepared ${source.registration.displayName} from a different local revision."
                }
                require(item.action in setOf("SEED", "PUSH", "PULL", "UNCHANGED", "FORCE_PUSH")) {
                    "The server returned an unknown sync action."
                }
                // markApplied later records resultingHeadHash as the new head, while the written
                // bytes hash to outputHash, so the two must agree.
                require(item.resultingHeadHash == item.outputHash) {
                    "The prepared cloud revision did not match its output."
                }
                // Decoded here only for validation; the write loop decodes and checks the same
                // Base64 again before using it.
                val logicalOutput = Base64.getDecoder().decode(item.updatedSaveBase64)
                require(logicalOutput.size == source.logicalBytes.size) {
                    "${source.registration.displayName} logical output size changed unexpectedly; no local files were changed."
                }
                require(sha256(logicalOutput) == item.outputHash) { "Downloaded logical output hash mismatch." }
                val physicalOutput = source.envelope.materialize(logicalOutput)
                require(physicalOutput.size == source.physicalBytes.size) { "${source.registration.displayName} physical output size changed unexpectedly; no local files were changed." }
                expectedPhysicalOutputHashes[item.gameSaveId] = sha256(physicalOutput)
            }
            // If a save changed while the prepare response was in flight, discard the plan before local I/O.
            for (source in sources) {
                stage = "RECHECK_LOCAL_SAVE"
                currentGame = source.registration
                // The file is re-read after the prepare round trip and before any backup; a
                // mismatch is reported as LOCAL_SAVE_READ_FAILED with this game named.
                require(sha256(documents.read(source.registration.documentUri)) == source.physicalSha256) { "${source.registration.displayName} changed after preparation." }
            }
            currentGame = null
            stage = "CHECK_BACKUP_SPACE"
            // The space asked for is the sum of the physical sizes, e.g. files of 131072 and 65536
            // bytes request 196608 bytes.
            require(backups.hasSpace(sources.sumOf { it.physicalBytes.size.toLong() })) { "Not enough space for local backups." }

            // Once backup/write side effects begin, cancellation must not interrupt them.
            withContext(NonCancellable) {
                // Backups are stored first. No game document is modified before all succeed.
                for (source in sources) {
                    stage = "BACKUP_LOCAL_SAVE"
                    currentGame = source.registration
                    // Each handle is recorded as soon as it exists. If a later backup fails, no
                    // file has been written, so no restore runs, but the non-empty list rules out
                    // the Conflict outcome.
                    backupHandles += backups.create(preparedSyncRun.syncRunId, source) to source.registration
                }
                // Then each logical payload is written and verified inside the unchanged physical envelope.
                for (item in preparedSyncRun.outputs) {
                    // The server's output order, not registration order, decides the order of
                    // writes.
                    val game = games.single { it.gameSaveId == item.gameSaveId }
                    val source = sources.single { it.registration.gameSaveId == item.gameSaveId }
                    currentGame = game
                    val logicalOutput = Base64.getDecoder().decode(item.updatedSaveBase64)
                    require(logicalOutput.size == source.logicalBytes.size) { "${game.displayName} logical output size changed unexpectedly." }
                    require(sha256(logicalOutput) == item.outputHash) { "Downloaded logical output hash mismatch." }
                    val output = source.envelope.materialize(logicalOutput)
                    val physicalOutputHash = sha256(output)
                    require(physicalOutputHash == expectedPhysicalOutputHashes.getValue(item.gameSaveId)) { "${game.displayName} prepared physical output changed unexpectedly." }
                    stage = "WRITE_LOCAL_SAVE"
                    // The flag is set before the write call, so a write that throws partway still
                    // causes every backed-up save to be restored.
                    localWritesStarted = true
                    documents.write(game.documentUri, output)
                    stage = "VERIFY_LOCAL_WRITE"
                    val readBack = documents.read(game.documentUri)
                    // A file passes only if the read-back bytes match the physical hash and the
                    // payload captured from them matches the logical output hash.
                    require(sha256(readBack) == physicalOutputHash) { "${game.displayName} failed physical read-back verification." }
                    val verifiedLogical =
                        Gen123RtcFooterEnvelope.capture(game.gameCode, readBack).logicalBytes
                    require(sha256(verifiedLogical) == item.outputHash) {
                        "${game.displayName} failed logical read-back verification."
                    }
                }
                // Cleared so a completion failure is not attributed to the last save written.
                currentGame = null
                stage = "COMPLETE_SYNC"
                try {
                    api.complete(
                        preparedSyncRun.syncRunId,
                        CompleteBody(
                            preparedSyncRun.outputs.map { CompleteItem(it.gameSaveId, it.outputHash) },
                        ),
                    )
                } catch (error: Exception) {
                    // Completion may have been applied even though the call failed, so the
                    // server's recorded state for the run decides what happens next.
                    stage = "SERVER_STATE"
                    val state = try {
                        api.state(preparedSyncRun.syncRunId)
                    } catch (stateError: Exception) {
                        // When the state lookup also fails, a transport failure on complete leaves
                        // the server outcome unknown and the written files are kept; any other
                        // error is rethrown and leads to rollback.
                        if (error is SyncTransportException) {
                            throw CompletionStatusUnknownException()
                        }
                        throw error
                    }
                    // APPLIED means the server completed the run despite the error, so control
                    // falls through to the ledger step with files kept.
                    if (state.status != "APPLIED") {
                        val transportFailure = error is SyncTransportException
                        // For a transport failure, a state other than FAILED or EXPIRED means the
                        // outcome is unknown. FAILED becomes a 409 error carrying the server's
                        // message. EXPIRED, or a non-transport error, rethrows the original error,
                        // and every path except unknown rolls back.
                        if (transportFailure && state.status !in setOf("FAILED", "EXPIRED")) {
                            throw CompletionStatusUnknownException()
                        }
                        if (transportFailure && state.status == "FAILED") {
                            throw SyncHttpException(
                                409,
                                state.errorMessage ?: "The server marked this sync as failed.",
                                "SYNC_RUN_FAILED",
                                "SERVER_STATE",
                                syncRunId = preparedSyncRun.syncRunId,
                                supportReference = preparedSyncRun.syncRunId,
                            )
                        }
                        // The stage is reset so the failure is reported at completion rather than
                        // at the state lookup.
                        stage = "COMPLETE_SYNC"
                        throw error
                    }
                }
                // The server has confirmed by now, so both calls are wrapped in runCatching; a
                // ledger or retention failure cannot reach the catch block and roll back files the
                // server already applied.
                for (item in preparedSyncRun.outputs) {
                    val backup = backupHandles.single { it.first.gameSaveId == item.gameSaveId }.first
                    runCatching { registrations.markApplied(item.gameSaveId, item.originalHash, item.resultingHeadHash, backup.path) }
                    // At least five local backups are kept whatever retention is configured.
                    runCatching { backups.retainLatest(item.gameSaveId, backupRetention().coerceAtLeast(5)) }
                }
            }
            SyncOutcome.Applied(preparedSyncRun)
        } catch (error: Exception) {
            // A SyncConflictException raised after prepare returned falls through and is reported
            // as Failed.
            if (error is SyncConflictException && prepared == null && backupHandles.isEmpty()) {
                return@withContext SyncOutcome.Conflict(error.response.conflicts, error.response.error)
            }
            // Returns before any restore or api.fail call, so the verified files stay as written.
            if (error is CompletionStatusUnknownException) {
                return@withContext SyncOutcome.Failed(
                    "Every file verified, but server confirmation is unknown. Keep emulators paused and retry when the network returns; verified files were not rolled back to avoid diverging from a possibly completed server run.",
                    false,
                    SyncOutcome.FileDisposition.CONFIRMATION_PENDING,
                    "COMPLETE_SYNC",
                    "CONFIRMATION_STATUS_UNKNOWN",
                    supportReference = prepared?.syncRunId,
                )
            }
            val httpError = error as? SyncHttpException
            // The affected game is the one named by the HTTP error when it matches a registration;
            // otherwise it is the save being processed when the failure occurred.
            var rollbackGame = httpError?.gameSaveId?.let { id -> games.firstOrNull { it.gameSaveId == id } } ?: currentGame
            val rollbackFailures = mutableListOf<String>()
            // Cancellation reaches this block as an exception, so restore and failure reporting
            // run non-cancellably to finish anyway.
            withContext(NonCancellable) {
                if (localWritesStarted) {
                    // Every backed-up save is restored, including ones not yet written, because
                    // all backups exist before the first write. A failed restore is recorded and
                    // the loop continues.
                    for ((backup, game) in backupHandles.asReversed()) {
                        try {
                            backups.restore(backup, game)
                        } catch (restoreError: Exception) {
                            rollbackFailures += game.displayName
                            rollbackGame = game
                        }
                    }
                }
                // Reported only when prepare returned, e.g. "LOCAL_WRITE_FAILED/WRITE_LOCAL_SAVE:
                // message" cut to 400 characters. runCatching keeps a reporting failure from
                // replacing the original error.
                prepared?.let { run ->
                    runCatching {
                        val code = httpError?.errorCode ?: localErrorCode(stage, error)
                        api.fail(run.syncRunId, "$code/$stage: ${error.message ?: "Android apply failed"}".take(400))
                    }
                }
            }
            val disposition = when {
                rollbackFailures.isNotEmpty() -> SyncOutcome.FileDisposition.ROLLBACK_FAILED
                localWritesStarted -> SyncOutcome.FileDisposition.ROLLED_BACK
                else -> SyncOutcome.FileDisposition.UNCHANGED
            }
            val message = buildString {
                append(error.message ?: "Synchronization failed")
                if (rollbackFailures.isNotEmpty()) {
                    append(" Rollback could not be verified for ")
                    append(rollbackFailures.distinct().joinToString())
                    append(". Keep the affected game closed and restore its RenvaRo backup manually.")
                }
            }
            // Return the server's stage/support ID when available; otherwise use the local failure point.
            val failureStage = if (rollbackFailures.isEmpty()) {
                httpError?.stage ?: stage
            } else {
                "ROLLBACK_LOCAL_SAVE"
            }
            // As with the stage, any failed restore overrides both the server and local codes so
            // the report points at the rollback.
            val failureCode = if (rollbackFailures.isEmpty()) {
                httpError?.errorCode ?: localErrorCode(stage, error)
            } else {
                "LOCAL_ROLLBACK_FAILED"
            }
            val affected = rollbackGame
            // The rolled-back flag is true only when writes had started and every restore
            // succeeded.
            SyncOutcome.Failed(
                message,
                disposition == SyncOutcome.FileDisposition.ROLLED_BACK,
                disposition,
                failureStage,
                failureCode,
                affected?.displayName,
                httpError?.gameCode ?: affected?.gameCode,
                httpError?.supportReference ?: httpError?.syncRunId ?: prepared?.syncRunId,
                httpError?.statusCode,
            )
        }
    }

    // Carries no message; it only routes a completion with unknown server state to the
    // CONFIRMATION_PENDING outcome.
    private class CompletionStatusUnknownException : Exception()

    companion object {
        /**
         * Produces lowercase hex with two characters per byte, 64 in all, e.g. byte 0x0A gives
         * "0a" and byte -1 gives "ff".
         */
        fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * Transport and IO errors take precedence over the stage, e.g. an IOException during
         * WRITE_LOCAL_SAVE yields NETWORK_FAILED; stages such as PREPARE_SYNC fall through to
         * SYNC_FAILED.
         */
        private fun localErrorCode(stage: String, error: Exception): String = when {
            error is SyncTransportException || error is IOException -> "NETWORK_FAILED"
            stage == "COMPLETE_SYNC" -> "SYNC_COMPLETION_FAILED"
            stage == "SERVER_STATE" -> "SYNC_COMPLETION_FAILED"
            stage == "WRITE_LOCAL_SAVE" -> "LOCAL_WRITE_FAILED"
            stage == "VERIFY_LOCAL_WRITE" -> "LOCAL_VERIFY_FAILED"
            stage == "VALIDATE_PREPARED_OUTPUT" -> "PREPARED_OUTPUT_INVALID"
            stage == "CHECK_BACKUP_SPACE" || stage == "BACKUP_LOCAL_SAVE" -> "LOCAL_BACKUP_FAILED"
            stage == "READ_LOCAL_SAVE" || stage == "RECHECK_LOCAL_SAVE" -> "LOCAL_SAVE_READ_FAILED"
            else -> "SYNC_FAILED"
        }
    }
}
