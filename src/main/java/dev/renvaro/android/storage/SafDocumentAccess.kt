/*
 * Reads and writes save documents through the Storage Access Framework, addressed by content URI
 * strings. A picked document can be given a lasting read and write grant and then checked for both
 * kinds of access. Reads and writes run on the IO dispatcher, accept only content-scheme URIs, and
 * cap data at 16 MiB in both directions.
 */
package dev.renvaro.android.storage

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import dev.renvaro.android.sync.LocalDocumentAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.InputStream

class SafDocumentAccess(private val resolver: ContentResolver) : LocalDocumentAccess {
    fun persist(uri: Uri) {
        resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    }

    suspend fun validate(uri: Uri) {
        // Reusing read applies the scheme check and size cap, so an oversized or non-content link
        // fails validation here.
        read(uri.toString())
        // Opening in "rw" mode confirms the document can also be written.
        withContext(Dispatchers.IO) {
            // A null descriptor counts as not writable. A real one is closed immediately.
            resolver.openFileDescriptor(uri, "rw")?.use { } ?: throw IllegalStateException("Document is not writable.")
        }
    }

    override suspend fun read(documentUri: String): ByteArray = withContext(Dispatchers.IO) {
        val uri = Uri.parse(documentUri)
        require(uri.scheme == "content") { "This save link is no longer supported. Relink it with Android's file picker." }

        resolver.openInputStream(uri)?.use { stream -> stream.readBoundedSave() }
            ?: throw IllegalStateException("Document is unreadable.")
    }

    override suspend fun write(documentUri: String, bytes: ByteArray) = withContext(Dispatchers.IO) {
        // Reject empty output and anything larger than 16 MiB.
        require(bytes.isNotEmpty() && bytes.size <= 16L * 1024 * 1024) {
            "Save output size is invalid."
        }

        val uri = Uri.parse(documentUri)
        require(uri.scheme == "content") { "This save link is no longer supported. Relink it with Android's file picker." }

        // Mode "rwt" truncates the document, so a shorter save leaves no stale trailing bytes.
        // Calling sync after flush pushes the bytes to storage before the descriptor closes.
        resolver.openFileDescriptor(uri, "rwt")?.use { descriptor ->
            FileOutputStream(descriptor.fileDescriptor).use { stream ->
                stream.write(bytes)
                stream.flush()
                stream.fd.sync()
            }
        } ?: throw IllegalStateException("Document is not writable.")

    }
}

// Reads the whole document but stops past 16 MiB, the same cap as the write side.
private fun InputStream.readBoundedSave(): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val count = read(buffer)
        if (count < 0) break
        output.write(buffer, 0, count)
        // The check runs after each chunk, so up to one buffer past 16 MiB may be held before it
        // throws.
        require(output.size() <= 16 * 1024 * 1024) { "Save file is too large." }
    }
    return output.toByteArray()
}
