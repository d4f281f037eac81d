/*
 * Exception holding an HTTP status code and optional sync error details; the message goes to the
 * base Exception, and the other fields are read-only properties.
 */
package dev.renvaro.android.sync

class SyncHttpException(
    val statusCode: Int,
    message: String,
    val errorCode: String? = null,
    val stage: String? = null,
    val gameSaveId: String? = null,
    val gameCode: String? = null,
    val syncRunId: String? = null,
    val supportReference: String? = null,
) : Exception(message)
