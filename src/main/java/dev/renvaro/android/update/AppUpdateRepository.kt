/*
 * Checks for and downloads Android app updates, always from one fixed HTTPS host. latestRelease
 * fetches the release manifest with a short-timeout client, caps its size and passes the text to
 * decodeAndroidRelease, which checks platform, version, hash format, date and download URL and
 * lowercases the hash. download runs a release through that same decoder, then either reuses a
 * cached APK whose hash matches or streams a fresh one into a ".part" file while hashing it. After
 * hashing, it renames that file into place and checks the archive's package name and version code.
 * Both HTTP clients refuse redirects, and each response's final URL must equal the requested one.
 */
package dev.renvaro.android.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class AppUpdateRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * APKs here are named by versionCode, so a finished download is found again by later download
     * calls for the same release.
     */
    private val updatesDirectory = File(appContext.cacheDir, "updates")
    /**
     * Separate clients let the manifest call time out after 5 seconds while an APK may take 5
     * minutes.
     */
    private val clients = buildUpdateHttpClients()
    private val manifestUrl = requireRenvaRoHttpsUrl(
        value = "https://updates.example/api/releases/android",
        label = "Release manifest",
    ).also {
        // The path and query are checked on top of the host check, so a bad constant fails with
        // IllegalArgumentException when the repository is constructed.
        require(it.encodedPath == RELEASE_MANIFEST_PATH && it.query == null) {
            "Release manifest URL must be https://updates.example/api/releases/android."
        }
    }

    /**
     * OkHttp's blocking execute runs on the IO dispatcher; HTTP and size failures surface as
     * IOException, a redirect as IllegalStateException from error().
     */
    suspend fun latestRelease(): AndroidRelease = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(manifestUrl)
            .header("Accept", "application/json")
            .get()
            .build()
        clients.manifest.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update check failed (HTTP ${response.code}).")
            // A 3xx is already rejected above because isSuccessful covers only 200 to 299; this
            // compares the final request URL with the requested one.
            if (response.request.url != manifestUrl) error("The release manifest was redirected.")
            val body = response.body ?: throw IOException("The release manifest was empty.")
            // contentLength is -1 when the size is not declared, so this only rejects declared
            // sizes; the read loop enforces the 131072 limit otherwise.
            if (body.contentLength() > MAX_METADATA_BYTES) {
                throw IOException("The release manifest is too large.")
            }
            val payload = body.charStream().use { reader ->
                val output = StringBuilder()
                val buffer = CharArray(4096)
                while (true) {
                    val read = reader.read(buffer)
                    if (read < 0) break
                    output.append(buffer, 0, read)
                    // Checked after each append, so reading stops within one 4096-char buffer past
                    // the limit.
                    if (output.length > MAX_METADATA_BYTES) {
                        throw IOException("The release manifest is too large.")
                    }
                }
                output.toString()
            }
            // kotlinx SerializationException extends IllegalArgumentException, so malformed JSON
            // and failed require checks both become IOException here.
            try {
                decodeAndroidRelease(payload)
            } catch (e: IllegalArgumentException) {
                throw IOException(e.message ?: "The release manifest is invalid.", e)
            }
        }
    }

    suspend fun download(
        release: AndroidRelease,
        progress: (downloadedBytes: Long, totalBytes: Long?) -> Unit = { _, _ -> },
    ): File = withContext(Dispatchers.IO) {
        // Round-trip through the serializer so the release passes the same validation as the manifest.
        val validatedRelease = decodeAndroidRelease(
            ReleaseJson.encodeToString(AndroidRelease.serializer(), release),
        )
        // Parsed again to get the HttpUrl used for the request and for the redirect comparison.
        val downloadUrl = requireRenvaRoHttpsUrl(validatedRelease.downloadUrl, "APK download")
        // The exists check comes first because mkdirs returns false for a directory that is
        // already there.
        if (!updatesDirectory.exists() && !updatesDirectory.mkdirs()) {
            error("Could not create the update cache.")
        }
        val target = File(updatesDirectory, "renvaro-${validatedRelease.versionCode}.apk")
        // On a hash match the archive is still checked; if that fails the file is deleted so the
        // next call downloads it again.
        if (target.isFile && sha256Hex(target) == validatedRelease.sha256) {
            try {
                target.validateApk(validatedRelease)
            } catch (e: Exception) {
                target.delete()
                throw e
            }
            return@withContext target
        }

        val partial = File(updatesDirectory, "renvaro-${validatedRelease.versionCode}.apk.part")
        // Clears a target whose hash did not match and any leftover partial file before writing.
        target.delete()
        partial.delete()
        try {
            val request = Request.Builder()
                .url(downloadUrl)
                .header("Accept", "application/vnd.android.package-archive, application/octet-stream")
                .get()
                .build()
            clients.apkDownload.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Update download failed (HTTP ${response.code}).")
                if (response.request.url != downloadUrl) error("The APK download was redirected.")
                val body = response.body ?: throw IOException("The APK download was empty.")
                // An undeclared length becomes null, which progress receives as an unknown total.
                val expectedBytes = body.contentLength().takeIf { it >= 0 }
                if (expectedBytes != null && expectedBytes > MAX_APK_BYTES) {
                    throw IOException("The APK is larger than the allowed update size.")
                }
                val digest = MessageDigest.getInstance("SHA-256")
                var downloadedBytes = 0L
                partial.outputStream().use { output ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(BUFFER_BYTES)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloadedBytes += read
                            // With a limit of 104857600 bytes, a chunk that crosses it aborts
                            // before being written, even when no length was declared.
                            if (downloadedBytes > MAX_APK_BYTES) {
                                throw IOException("The APK is larger than the allowed update size.")
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            progress(downloadedBytes, expectedBytes)
                        }
                    }
                    // Flushes the bytes to disk before the rename makes them visible under the
                    // final name.
                    output.fd.sync()
                }
                if (downloadedBytes == 0L) throw IOException("The APK download was empty.")
                // A body shorter than its declared length, for example 900 of 1000 bytes, is
                // rejected as truncated.
                if (expectedBytes != null && downloadedBytes != expectedBytes) {
                    throw IOException("The APK download was incomplete.")
                }
                // Lowercase hex matches the manifest hash, which decodeAndroidRelease has already
                // lowercased.
                val actualSha256 = digest.digest().joinToString("") { "%02x".format(it) }
                // isEqual compares whole arrays without stopping at the first differing byte.
                if (!MessageDigest.isEqual(
                        actualSha256.toByteArray(Charsets.UTF_8),
                        validatedRelease.sha256.toByteArray(Charsets.UTF_8),
                    )
                ) {
                    throw IOException("The downloaded APK failed SHA-256 verification.")
                }
            }
            // The rename stays inside one directory, so a complete file appears under the target
            // name only after hashing succeeds.
            if (!partial.renameTo(target)) throw IOException("Could not finalize the downloaded APK.")
        } catch (e: Exception) {
            partial.delete()
            throw e
        }
        try {
            // Runs after the rename; a package or version mismatch deletes the finished APK.
            target.validateApk(validatedRelease)
        } catch (e: Exception) {
            target.delete()
            partial.delete()
            throw e
        }
        target
    }

    private fun File.validateApk(release: AndroidRelease) {
        val packageManager = appContext.packageManager
        val info = packageManager.archiveInfo(this)
            ?: throw IOException("Android could not read the downloaded APK.")
        if (info.packageName != "dev.renvaro.android") {
            throw IOException("The downloaded APK is for a different application.")
        }
        // longVersionCode exists from API 28; older releases read the int field.
        val archiveVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
        if (archiveVersionCode != release.versionCode.toLong()) {
            throw IOException("The downloaded APK version does not match the release manifest.")
        }
    }

    private companion object {
        /**
         * 128 KiB, that is 131072.
         */
        const val MAX_METADATA_BYTES = 128L * 1024L
        /**
         * 100 MiB, that is 104857600 bytes.
         */
        const val MAX_APK_BYTES = 100L * 1024L * 1024L
    }
}

internal val ReleaseJson = Json {
    // Extra manifest fields are ignored rather than failing decoding.
    ignoreUnknownKeys = true
    explicitNulls = true
}

fun decodeAndroidRelease(
    payload: String,
): AndroidRelease {
    // Decoding alone does not validate values; the checks below do.
    val candidate = ReleaseJson.decodeFromString<AndroidRelease>(payload)

    require(candidate.platform == "android") { "The release manifest is not for Android." }
    require(candidate.version.isNotBlank() && candidate.version.length <= MAX_VERSION_LENGTH) {
        "The release version is invalid."
    }
    require(candidate.versionCode > 0) { "The release version code is invalid." }
    require(candidate.releaseNotes.length <= MAX_RELEASE_NOTES_LENGTH) {
        "The release notes are too large."
    }
    // publishedAt must parse as an ISO-8601 instant; the parse error is kept as the cause.
    runCatching { Instant.parse(candidate.publishedAt) }.exceptionOrNull()?.let { error ->
        throw IllegalArgumentException("The release publication date is invalid.", error)
    }
    require(SHA256_PATTERN.matches(candidate.sha256)) { "The release SHA-256 is invalid." }
    requireRenvaRoHttpsUrl(candidate.downloadUrl, "APK download")

    // Lowercasing lets an uppercase manifest hash match sha256Hex output.
    return candidate.copy(sha256 = candidate.sha256.lowercase())
}

/**
 * Strictly greater, so an equal versionCode is not offered as an update.
 */
fun isNewerAndroidRelease(
    currentVersionCode: Int,
    release: AndroidRelease,
): Boolean = release.versionCode > currentVersionCode

/**
 * Streams the file in 32 KiB chunks so large APKs are not loaded into memory.
 */
fun sha256Hex(file: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
    }
    // A negative byte formats unsigned, so -1 becomes "ff" and the result is 64 chars.
    return digest.digest().joinToString(separator = "") { byte ->
        "%02x".format(byte)
    }
}

internal fun requireRenvaRoHttpsUrl(
    value: String,
    label: String,
): HttpUrl {
    val url = value.toHttpUrlOrNull()
        ?: throw IllegalArgumentException("$label URL is invalid.")
    require(url.isHttps) { "$label URL must use HTTPS." }
    // Port 443 holds both for an explicit ":443" and for the HTTPS default.
    require(url.host == RELEASE_HOST && url.port == 443) {
        "$label URL must be hosted on updates.example."
    }
    require(url.username.isEmpty() && url.password.isEmpty()) {
        "$label URL cannot contain credentials."
    }
    return url
}

/**
 * callTimeout covers the whole call including reading the body, and redirects are left as 3xx
 * responses for callers to reject.
 */
private fun buildClient(timeout: Duration): OkHttpClient {
    return OkHttpClient.Builder()
        .callTimeout(timeout)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
}

fun buildUpdateHttpClients(): UpdateHttpClients {
    return UpdateHttpClients(
        manifest = buildClient(MANIFEST_CALL_TIMEOUT),
        apkDownload = buildClient(APK_DOWNLOAD_CALL_TIMEOUT),
    )
}

/**
 * Flag 0 requests only basic package info, enough for packageName and version code; null means
 * Android could not parse the archive.
 */
@Suppress("DEPRECATION")
internal fun PackageManager.archiveInfo(
    file: File,
): PackageInfo? = getPackageArchiveInfo(file.absolutePath, 0)

private const val RELEASE_HOST = "updates.example"
private const val RELEASE_MANIFEST_PATH = "/api/releases/android"
private const val MAX_VERSION_LENGTH = 64
private const val MAX_RELEASE_NOTES_LENGTH = 4_000
private const val BUFFER_BYTES = 32 * 1024
private val MANIFEST_CALL_TIMEOUT: Duration = Duration.ofSeconds(5)
private val APK_DOWNLOAD_CALL_TIMEOUT: Duration = Duration.ofMinutes(5)
/**
 * Anchored, so exactly 64 hex digits of either case.
 */
private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
