package dev.renvaro.android.storage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Save files made by the run, served as content:// documents the way the system document provider
 * serves picked files (SafDocumentAccess accepts no other scheme). [failNextWrite] makes the next
 * write open truncate the file and fail, as a write that breaks off partway.
 */
object ContentDocuments {
    const val AUTHORITY = "dev.renvaro.android.test.documents"
    /**
     * Volatile, so a value the test thread sets is seen by openFile on whichever thread the
     * resolver calls it.
     */
    @Volatile var failNextWrite = false

    /**
     * Worked out again on each access from the current Application, so every test resolves to its
     * own application's cache folder.
     */
    val directory: File get() = File(RuntimeEnvironment.getApplication().cacheDir, "documents")

    fun install() {
        directory.mkdirs()
        failNextWrite = false
        // This must run before any resolver call on AUTHORITY. Without it, such a Uri has no
        // provider.
        Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)
    }

    fun write(name: String, bytes: ByteArray): Uri {
        File(directory, name).writeBytes(bytes)
        return Uri.parse("content://$AUTHORITY/$name")
    }

    /**
     * Only the last path segment is used, so the Uri that write("x.sav", …) returns reads back
     * directory/x.sav. The !! throws on a Uri with no path segments.
     */
    fun read(uri: Uri): ByteArray = File(directory, uri.lastPathSegment!!).readBytes()

    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val file = File(directory, uri.lastPathSegment!!)
            // Only modes containing 't' count, such as "wt" or "rwt". A plain "r" or "w" open goes
            // through and leaves the flag set for a later truncating open.
            if (mode.contains('t') && failNextWrite) {
                failNextWrite = false
                // The file is emptied before the throw, so the caller is left with a document
                // whose old bytes are gone and must rely on its backup.
                file.writeBytes(ByteArray(0))
                throw FileNotFoundException("The document provider went away.")
            }
            // parseMode turns the mode string into open flags. A read-only open of a file that
            // doesn't exist fails here with FileNotFoundException.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
        override fun getType(uri: Uri): String = "application/octet-stream"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    }
}
