package dev.renvaro.android.testing

import android.net.Uri
import dev.renvaro.android.storage.ContentDocuments
import stub.seedSave

/**
 * Save files made by the run and handed to the app as the document picker would: content:// Uris
 * served by [ContentDocuments] (the app refuses other schemes).
 */
object SaveDocuments {
    /** The bytes of a save of [gameCode]; variant 0 is what the seeded cloud games hold, others differ. */
    fun seedBytes(gameCode: String, variant: Int = 0): ByteArray = seedSave(gameCode, variant)

    fun write(name: String, gameCode: String, variant: Int = 0, bytes: ByteArray = seedBytes(gameCode, variant)): Uri {
        ContentDocuments.install()
        return ContentDocuments.write(name, bytes)
    }

    fun read(uri: Uri): ByteArray = ContentDocuments.read(uri)
}
