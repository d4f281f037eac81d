package dev.renvaro.android.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient

internal val ReleaseJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = true
}

/**
 * Every rejection surfaces as IllegalArgumentException, since kotlinx SerializationException
 * extends it.
 */
fun decodeAndroidRelease(
    payload: String,
): AndroidRelease {
    val candidate = ReleaseJson.decodeFromString<AndroidRelease>(payload)

    // Exact, case-sensitive match; "Android" is rejected.
    require(candidate.platform == "android") { "The release manifest is not for Android." }
    require(candidate.version.isNotBlank() && candidate.version.length <= MAX_VERSION_LENGTH) {
        "The release version is invalid."
    }
    require(candidate.versionCode > 0) { "The release version code is invalid." }
    require(candidate.releaseNotes.length <= MAX_RELEASE_NOTES_LENGTH) {
        "The release notes are too large."
    }
    // Only the ISO-8601 instant format is checked; the parsed value is discarded, and publishedAt
    // stays a string.
    runCatching { Instant.parse(candidate.publishedAt) }.exceptionOrNull()?.let { error ->
        throw IllegalArgumentException("The release publication date is invalid.", error)
    }
    require(SHA256_PATTERN.matches(candidate.sha256)) { "The release SHA-256 is invalid." }
    requireRenvaRoHttpsUrl(candidate.downloadUrl, "APK download")

    // The pattern accepts either case, so lowercasing makes the hash compare equal to sha256Hex
    // output.
    return candidate.copy(sha256 = candidate.sha256.lowercase())
}

/**
 * Strictly greater, so a release with the same version code is not offered.
 */
fun isNewerAndroidRelease(
    currentVersionCode: Int,
    release: AndroidRelease,
): Boolean = release.versionCode > currentVersionCode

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
    // "%02x" formats a negative byte as its unsigned value, so 0xFF gives "ff" and the result is
    // always 64 lowercase characters.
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
    // HttpUrl reports 443 for HTTPS without an explicit port, so only an explicit other port fails
    // here.
    require(url.host == RELEASE_HOST && url.port == 443) {
        "$label URL must be hosted on updates.example."
    }
    require(url.username.isEmpty() && url.password.isEmpty()) {
        "$label URL cannot contain credentials."
    }
    return url
}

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
 * Flags 0 ask for no extra fields; null means the archive could not be parsed.
 */
@Suppress("DEPRECATION")
internal fun PackageManager.archiveInfo(
    file: File,
): PackageInfo? = getPackageArchiveInfo(file.absolutePath, 0)

private const val RELEASE_HOST = "updates.example"
private const val RELEASE_MANIFEST_PATH = "/api/releases/android"
private const val MAX_VERSION_LENGTH = 64
private const val MAX_RELEASE_NOTES_LENGTH = 4_000
private const val MAX_MANIFEST_BYTES = 128 * 1024L

private const val MAX_APK_BYTES = 100L * 1024 * 1024
private const val BUFFER_BYTES = 32 * 1024
private val MANIFEST_CALL_TIMEOUT: Duration = Duration.ofSeconds(5)
private val APK_DOWNLOAD_CALL_TIMEOUT: Duration = Duration.ofMinutes(5)
private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")
