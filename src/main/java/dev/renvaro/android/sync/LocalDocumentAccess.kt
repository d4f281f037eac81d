/*
 * Suspending byte-level read and write of a document addressed by a URI string.
 */
package dev.renvaro.android.sync

interface LocalDocumentAccess {
    suspend fun read(documentUri: String): ByteArray
    suspend fun write(documentUri: String, bytes: ByteArray)
}
