package dev.renvaro.android.testing

import android.net.Uri
import java.io.File
import org.robolectric.RuntimeEnvironment
import stub.seedSave

/**
 * Save files made by the run and handed to the app as the document picker would: file:// Uris of
 * files in the Robolectric app's files dir.
 */
object SaveDocuments {
    /** The bytes of a save of [gameCode]; variant 0 is what the seeded cloud games hold, others differ. */
    fun seedBytes(gameCode: String, variant: Int = 0): ByteArray = seedSave(gameCode, variant)

    fun write(name: String, gameCode: String, variant: Int = 0, bytes: ByteArray = seedBytes(gameCode, variant)): Uri {
        val file = File(RuntimeEnvironment.getApplication().filesDir, "saves/$name")
        file.parentFile!!.mkdirs()
        file.writeBytes(bytes)
        return Uri.fromFile(file)
    }

    fun read(uri: Uri): ByteArray = File(uri.path!!).readBytes()
}
