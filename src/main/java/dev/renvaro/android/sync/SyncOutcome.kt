/*
 * Represents the result of one sync attempt as a closed set of cases: the run that was applied, a
 * list of conflicts with a message, or a failure. A failure carries a message and what happened to
 * local files, plus optional diagnostic details.
 */
package dev.renvaro.android.sync

sealed interface SyncOutcome {
    data class Applied(val run: PreparedRun) : SyncOutcome
    data class Conflict(
        val conflicts: List<SyncConflict>,
        val message: String,
    ) : SyncOutcome

    enum class FileDisposition {
        UNCHANGED,
        ROLLED_BACK,
        ROLLBACK_FAILED,
        CONFIRMATION_PENDING,
    }
    data class Failed(
        val message: String,
        val rolledBack: Boolean = false,
        val disposition: FileDisposition = if (rolledBack) {
            FileDisposition.ROLLED_BACK
        } else {
            FileDisposition.UNCHANGED
        },
        val stage: String? = null,
        val code: String? = null,
        val affectedGame: String? = null,
        val gameCode: String? = null,
        val supportReference: String? = null,
        val httpStatus: Int? = null,
    ) : SyncOutcome
}
