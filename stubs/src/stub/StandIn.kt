/*
 * STAND-IN for the app's cloud service (https://app-prod.example/, https://app-dev.example/ and the
 * other API host names in stubs/hosts) and for its update host (https://updates.example/).
 * It serves exactly the endpoints that network/RenvaRoApi.kt and update/ call, over HTTPS on the
 * loopback port 443, from in-memory state seeded from stubs/data/renvaro-stand-in.json that the
 * requests really change. The real service's work of reading and rewriting the save files of a
 * dozen games is not rebuilt: a synced file's bytes are kept as they are sent, and the boxes of a
 * game come from the seed data.
 * Tests start it through dev.renvaro.android.testing.StandInServer (once per JVM).
 */
package stub

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.function.Function
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/** The host names the stand-in answers for (all mapped to the loopback address in stubs/hosts). */
val STAND_IN_HOSTS = listOf(
    "app-prod.example", "app-dev.example", "app-api.example", "dev-api.example",
    "service.example", "sync-host.example", "updates.example",
)

// ---- JSON in a few words ----
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map(::j))
    else -> error("Not JSON: $v")
}
fun o(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
operator fun JsonElement?.get(k: String): JsonElement? = (this as? JsonObject)?.get(k)
val JsonElement?.s get() = (this as? JsonPrimitive)?.takeUnless { this is JsonNull }?.contentOrNull
val JsonElement?.i get() = (this as? JsonPrimitive)?.intOrNull
val JsonElement?.d get() = (this as? JsonPrimitive)?.doubleOrNull
val JsonElement?.b get() = (this as? JsonPrimitive)?.booleanOrNull
val JsonElement?.arr: List<JsonElement> get() = (this as? JsonArray) ?: emptyList()
val JsonElement?.ints get() = arr.mapNotNull { it.i }
val JsonElement?.strs get() = arr.mapNotNull { it.s }

/** An error answered with the body shape of sync/SyncErrorResponse.kt. */
class Fail(val status: Int, message: String, val code: String, val stage: String? = null, val gameSaveId: String? = null) :
    Exception(message)
fun fail(status: Int, message: String, code: String, stage: String? = null, gameSaveId: String? = null): Nothing =
    throw Fail(status, message, code, stage, gameSaveId)

fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
fun now(): String = Instant.now().toString()

/** One request as the handlers read it. */
class Req(val raw: RecordedRequest) {
    val method: String = raw.method ?: "GET"
    val url = raw.requestUrl!!
    val host: String = (raw.getHeader("Host") ?: url.host).substringBefore(':')
    val path: List<String> = url.pathSegments.filter { it.isNotEmpty() }
    val bytes: ByteArray by lazy { raw.body.readByteArray() }
    val json: JsonObject by lazy { runCatching { Json.parseToJsonElement(String(bytes)).jsonObject }.getOrNull() ?: fail(400, "The request body is not a JSON object.", "BAD_REQUEST") }
    fun q(name: String): String? = url.queryParameter(name)
    val bearer: String? = raw.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
}

class StandIn(val seed: JsonObject, val baseDir: File) : Dispatcher() {
    val data = SeedData(seed)
    var state = World(data)
        private set
    val release = mutableMapOf<String, Any?>()
    private val apks = mutableMapOf<Int, ByteArray>()

    fun reset() = synchronized(this) {
        state = World(data)
        release.clear()
        seed["release"]!!.jsonObject.forEach { (k, v) -> release[k] = v.s ?: v.toString() }
        release["versionCode"] = seed["release"]["versionCode"].i
    }
    init { reset() }

    /**
     * Test control: "reset", "release versionCode=39 version=1.2.36 sha256=…", "head gameId base64",
     * "token email" (signs the seeded user in and answers the token), "restore-batch email" (a
     * checkpoint restore waiting for Sync All).
     */
    fun control(command: String): String = synchronized(this) {
        val words = command.trim().split(Regex("\\s+"))
        when (words[0]) {
            "token" -> return ("rv_" + java.util.UUID.randomUUID().toString().replace("-", ""))
                .also { state.tokens[it] = state.accounts.first { a -> a.email == words[1] } }
            "reset" -> reset()
            "restore-batch" -> state.accounts.first { it.email == words[1] }.let { a ->
                a.batch = Batch(state.newId("batch"), "CHECKPOINT_RESTORE", now(), a.games.associate { it.id to GameSnap(it.boxes.toMap(), it.pending, it.staged.toList()) }, a.vault.toList())
            }
            "release" -> words.drop(1).forEach { w ->
                val (k, v) = w.split("=", limit = 2)
                release[k] = if (k == "versionCode") v.toInt() else v
            }
            "head" -> state.gameById(words[1]).let { g ->
                val bytes = Base64.getDecoder().decode(words[2])
                g.head = Head(bytes, sha256(bytes), (g.head?.version ?: 0) + 1)
                g.touch(state, pending = false)
            }
            else -> error("Unknown stand-in command: $command")
        }
        "ok"
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val r = Req(request)
        try {
            route(r)
        } catch (f: Fail) {
            json(o("error" to f.message, "code" to f.code, "stage" to f.stage, "gameSaveId" to f.gameSaveId), f.status)
        } catch (c: ConflictFail) {
            json(c.body, 409)
        } catch (e: IllegalArgumentException) {
            json(o("error" to (e.message ?: "The request is invalid."), "code" to "BAD_REQUEST"), 400)
        }
    }

    private fun route(r: Req): MockResponse {
        val p = r.path
        val m = r.method
        val key = "$m /" + p.joinToString("/")
        if (p.firstOrNull() == "sprites") return sprite(p.last())
        if (p.firstOrNull() == "downloads" && m == "GET") return apkFile(p.last())
        if (key == "GET /api/releases/android") return json(releaseJson(r))
        if (key == "POST /api/auth/mobile-token") return json(state.login(r))
        val a = state.account(r)
        return when {
            key == "GET /api/mobile/me" -> json(a.userJson())
            key == "DELETE /api/mobile/me" -> { state.deleteAccount(a); MockResponse().setResponseCode(204) }
            key == "GET /api/mobile/games" -> json(j(a.games.map { it.cloudJson() }))
            key == "POST /api/mobile/games" -> json(a.register(r.json, state), 201)
            p.size == 4 && p.take(3) == listOf("api", "mobile", "games") && m == "PATCH" ->
                json(a.game(p[3]).also { it.enabled = r.json["enabled"].b ?: fail(400, "enabled is required.", "BAD_REQUEST") }.cloudJson())
            p.size == 4 && p.take(3) == listOf("api", "mobile", "games") && m == "DELETE" ->
                { a.games.remove(a.game(p[3])); MockResponse().setResponseCode(204) }
            key == "POST /api/mobile/sync/prepare" -> json(Sync.prepare(state, a, r))
            p.size == 5 && p.take(3) == listOf("api", "mobile", "sync") && m == "POST" && p[4] == "complete" -> json(Sync.complete(state, a, p[3], r.json))
            p.size == 5 && p.take(3) == listOf("api", "mobile", "sync") && m == "POST" && p[4] == "fail" -> json(Sync.failRun(a, p[3], r.json))
            p.size == 4 && p.take(3) == listOf("api", "mobile", "sync") && m == "GET" -> json(a.run(p[3]).stateJson())
            key == "GET /api/pc" -> json(Pc.workspace(state, a, r.host))
            key == "POST /api/pc" -> json(Pc.post(state, a, r.json, r.host))
            key == "DELETE /api/pc" -> json(Pc.cancel(state, a, r.q("batchId")))
            key == "GET /api/dex/national" -> json(Catalog.dex(state, a, r.host))
            p.size == 3 && p.take(2) == listOf("api", "pokemon") && m == "GET" -> json(Catalog.detail(state, a, p[2], r.host))
            key == "GET /api/events" -> json(Events.catalog(state, a, r.q("gameId") ?: fail(400, "gameId is required.", "BAD_REQUEST", "EVENTS"), r.host))
            key == "POST /api/events" -> json(Events.stage(state, a, r.json, r.host))
            key == "GET /api/guides" -> json(Catalog.guide(state, a, r.q("game"), r.host))
            else -> fail(404, "Not found: $key", "NOT_FOUND")
        }
    }

    private fun json(body: JsonElement, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    // ---- update host ----
    private fun apk(code: Int): ByteArray = apks.getOrPut(code) {
        val out = File.createTempFile("renvaro-update-$code", ".apk").apply { deleteOnExit() }
        val res = androidResources() ?: error("The app's linked resources (resources.ap_) are not on the class path.")
        val proc = ProcessBuilder("bash", File(baseDir, "stubs/make-update-apk.sh").path, out.path, "$code", release["version"].toString(), res.path)
            .redirectErrorStream(true).start()
        val log = proc.inputStream.bufferedReader().readText()
        check(proc.waitFor() == 0) { "make-update-apk.sh failed: $log" }
        out.readBytes()
    }

    private fun androidResources(): File? {
        val props = java.util.Properties()
        (javaClass.classLoader.getResourceAsStream("com/android/tools/test_config.properties") ?: return null).use(props::load)
        return props.getProperty("android_resource_apk")?.let { File(it).parentFile }
    }

    private fun releaseJson(r: Req): JsonElement {
        val code = release["versionCode"] as Int
        return o(
            "platform" to "android", "version" to release["version"], "versionCode" to code,
            "publishedAt" to release["publishedAt"], "releaseNotes" to release["releaseNotes"],
            "downloadUrl" to "https://updates.example/downloads/renvaro-$code.apk",
            "sha256" to (release["sha256"] ?: sha256(apk(code))),
        )
    }

    private fun apkFile(name: String): MockResponse {
        val code = Regex("renvaro-(\\d+)\\.apk").matchEntire(name)?.groupValues?.get(1)?.toInt()
            ?.takeIf { it == release["versionCode"] } ?: fail(404, "No such package.", "NOT_FOUND", "UPDATE_DOWNLOAD")
        return MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk(code)))
    }

    // ---- sprites: one solid disc per variant, its colour taken from the name ----
    private fun sprite(name: String): MockResponse {
        val img = java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = img.createGraphics()
        g.color = java.awt.Color(0xFF000000.toInt() or (name.hashCode() and 0xFFFFFF), true)
        g.fillOval(8, 8, 48, 48)
        g.dispose()
        val out = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(img, "png", out)
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(out.toByteArray()))
    }

    companion object {
        private const val KEY = "renvaro.stand-in.control"

        /**
         * Starts the stand-in once per JVM and returns its control function. The running server is
         * kept in the system properties, because Robolectric loads test classes in class loaders of
         * its own; the trust store is set before the app builds its first HTTP client.
         */
        @Suppress("UNCHECKED_CAST")
        fun startOnce(): Function<String, String> = synchronized(System.getProperties()) {
            System.getProperties()[KEY]?.let { return it as Function<String, String> }
            System.setProperty("java.awt.headless", "true")
            val base = System.getProperty("jdk.net.hosts.file")?.let { File(it).absoluteFile.parentFile.parentFile }
                ?: File(System.getProperty("user.dir"))
            val seed = Json.parseToJsonElement(File(base, "stubs/data/renvaro-stand-in.json").readText()).jsonObject
            val standIn = StandIn(seed, base)
            val cert = HeldCertificate.Builder().commonName("RenvaRo stand-in")
                .apply { STAND_IN_HOSTS.forEach(::addSubjectAlternativeName) }.build()
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("stand-in", cert.certificate) }
            val file = File.createTempFile("renvaro-stand-in", ".p12").apply { deleteOnExit() }
            file.outputStream().use { trust.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            // Port 443 serves one JVM at a time: another test JVM holding it is waited for.
            val deadline = System.currentTimeMillis() + 15 * 60_000
            var server: MockWebServer
            while (true) {
                server = MockWebServer()
                server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
                server.protocols = listOf(Protocol.HTTP_1_1)
                server.dispatcher = standIn
                try { server.start(InetAddress.getLoopbackAddress(), 443); break } catch (e: java.net.BindException) {
                    if (System.currentTimeMillis() > deadline) throw e
                    Thread.sleep(1000)
                }
            }
            Runtime.getRuntime().addShutdownHook(Thread { runCatching { server.shutdown() } })
            val control = Function<String, String> { standIn.control(it) }
            System.getProperties()[KEY] = control
            control
        }

        @JvmStatic
        fun main(args: Array<String>) {
            startOnce()
            println("RenvaRo stand-in listening on 443 for ${STAND_IN_HOSTS.joinToString()}")
            Thread.currentThread().join()
        }
    }
}

/** The bytes of a save made for the run: variant 0 is the file the seeded cloud games hold. */
fun seedSave(gameCode: String, variant: Int = 0): ByteArray {
    val size = when (gameGeneration(gameCode)) { 1, 2 -> 0x8000; 3 -> 0x20000; else -> 0x80000 }
    return ByteArray(size) { ((it * 7 + variant * 131) % 251).toByte() }
}

val GAME_CODES = mapOf(
    1 to "RED BLUE YELLOW", 2 to "GOLD SILVER CRYSTAL", 3 to "RUBY SAPPHIRE EMERALD FIRERED LEAFGREEN",
    4 to "DIAMOND PEARL PLATINUM HEARTGOLD SOULSILVER", 5 to "BLACK WHITE BLACK2 WHITE2",
    6 to "X Y OMEGARUBY ALPHASAPPHIRE", 7 to "SUN MOON ULTRASUN ULTRAMOON",
).flatMap { (gen, codes) -> codes.split(" ").map { it to gen } }.toMap()

fun gameGeneration(code: String): Int = GAME_CODES[code] ?: fail(400, "$code is not a supported game.", "UNSUPPORTED_GAME")

/** Box geometry per generation: box count and slots per box. */
fun geometry(gen: Int) = when (gen) { 1 -> 12 to 20; 2 -> 14 to 20; 3 -> 14 to 30; 4 -> 18 to 30; 5 -> 24 to 30; 6 -> 31 to 30; else -> 32 to 30 }
