/*
 * Checks the HTTP requests RenvaRoApi sends for sync, and how it maps replies to results and
 * exceptions, against an HTTPS MockWebServer. start builds a self-signed certificate for
 * localhost, serves with it, writes it into a temporary PKCS12 trust store and points the
 * javax.net.ssl trust properties at that file; stop shuts the server down and restores each
 * property. Each test enqueues a canned reply, calls one API method, then reads the recorded
 * request with takeRequest or inspects the returned value or the thrown exception. The source
 * helper builds PreparedSource values from raw bytes so that uploaded bytes and hashes can be
 * compared.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.ConflictResolution
import dev.renvaro.android.sync.Gen123RtcFooterEnvelope
import dev.renvaro.android.sync.PreparedSource
import dev.renvaro.android.sync.RegisteredSave
import dev.renvaro.android.sync.SyncConflictException
import dev.renvaro.android.sync.SyncCoordinator
import dev.renvaro.android.sync.SyncDevice
import dev.renvaro.android.sync.SyncHttpException
import java.io.File
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The sync requests RenvaRoApi builds, read on the wire by an HTTPS MockWebServer that the JVM
 * trusts for the length of each test. Under Robolectric like every test here: coroutine stack
 * recovery on the plain JVM would load the unshadowed android.os.Build and break later tests.
 */
@RunWith(RobolectricTestRunner::class)
class RenvaRoApiSyncTest {
    private val server = MockWebServer()
    /**
     * The three JVM-wide trust properties this test overrides; savedTrust holds their earlier
     * values, null where a property was unset.
     */
    private val trustProperties = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    private val savedTrust = mutableMapOf<String, String?>()
    private lateinit var api: RenvaRoApi

    @Before
    fun start() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // false serves HTTPS directly instead of acting as a CONNECT tunnel proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.start()
        // deleteOnExit removes the file when the JVM exits, not after each test.
        val trustStore = File.createTempFile("renvaro-test-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            // load(null, null) initialises an empty key store before the certificate entry is
            // added.
            load(null, null)
            setCertificateEntry("mock-server", certificate.certificate)
            trustStore.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // Earlier values are captured before any property is set, so stop can put them back.
        trustProperties.forEach { savedTrust[it] = System.getProperty(it) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The token and base URL are passed as functions; the token comes back as the Bearer
        // header checked below, and the URL points at the running server.
        api = RenvaRoApi({ "session-token" }, SyncDevice("device-1", "Test Phone"), { server.url("/").toString() })
    }

    @After
    fun stop() {
        server.shutdown()
        // Properties that were unset before the test are cleared, because System.setProperty
        // rejects a null value.
        savedTrust.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    /**
     * Bundles a save for upload: physical bytes and their SHA-256, plus the logical bytes and
     * SHA-256 that Gen123RtcFooterEnvelope.capture separates from them. lastApplied becomes the
     * registration's last applied hash, which the manifest sends as baseHash.
     */
    private fun source(id: String, code: String, physical: ByteArray, lastApplied: String?): PreparedSource {
        val envelope = Gen123RtcFooterEnvelope.capture(code, physical)
        return PreparedSource(
            RegisteredSave(id, code, "Save $id", "content://saves/$id", lastApplied),
            physical,
            SyncCoordinator.sha256(physical),
            envelope.logicalBytes,
            SyncCoordinator.sha256(envelope.logicalBytes),
            envelope,
        )
    }

    @Test
    fun prepareSendsTheManifestThenOneLogicalFilePartPerSave() = runBlocking {
        // capture reduces these 0x20000 + 16 physical bytes to a 0x20000-byte logical save, as the
        // size check at the end shows.
        val emerald = source("g1", "EMERALD", ByteArray(0x20000 + 16) { 1 }, null)
        val crystal = source("g2", "CRYSTAL", ByteArray(0x8000) { 2 }, "base-hash")
        server.enqueue(
            MockResponse().setBody(
                """{"syncRunId":"run-1","status":"READY","addedSpecies":[25],"removedSpecies":[],"protocolVersion":2,"extra":true,
                   "outputs":[{"gameSaveId":"g1","originalHash":"${emerald.logicalSha256}","outputHash":"o","updatedSaveBase64":"AA==",
                   "addedSpecies":[],"removedSpecies":[],"warnings":[],"action":"PUSH"}]}""",
            ),
        )

        // The reply carries an unknown "extra" field, which parsing must tolerate.
        val run = api.prepare(listOf(emerald, crystal), ConflictResolution.USE_CLOUD)

        assertEquals("run-1", run.syncRunId)
        assertEquals(2, run.protocolVersion)
        // The output's outputHash surfaces as resultingHeadHash.
        assertEquals("o", run.outputs.single().resultingHeadHash)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/mobile/sync/prepare", request.path)
        assertEquals("Bearer session-token", request.getHeader("Authorization"))
        // The multipart boundary is read from the Content-Type header so the body can be split
        // into parts.
        val boundary = request.getHeader("Content-Type")!!.toMediaType().parameter("boundary")!!
        val parts = mutableListOf<Pair<String, ByteArray>>()
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                parts += part.headers["Content-Disposition"]!! to part.body.readByteArray()
            }
        }
        // Part order is fixed: the manifest first, then one file part per save in the order passed
        // to prepare, each named "file:" plus its gameSaveId.
        assertEquals(
            listOf(
                "form-data; name=\"manifest\"",
                "form-data; name=\"file:g1\"; filename=\"save.bin\"",
                "form-data; name=\"file:g2\"; filename=\"save.bin\"",
            ),
            parts.map { it.first },
        )
        // Compared as parsed JSON, so key order and whitespace don't matter. sourceHash is the
        // logical hash, baseHash is lastApplied (null for g1), and the resolution argument is
        // repeated on every item.
        assertEquals(
            Json.parseToJsonElement(
                """{"protocolVersion":2,"device":{"id":"device-1","label":"Test Phone","platform":"ANDROID"},"items":[
                   {"gameSaveId":"g1","expectedGameCode":"EMERALD","sourceHash":"${emerald.logicalSha256}","baseHash":null,"resolution":"USE_CLOUD"},
                   {"gameSaveId":"g2","expectedGameCode":"CRYSTAL","sourceHash":"${crystal.logicalSha256}","baseHash":"base-hash","resolution":"USE_CLOUD"}]}""",
            ),
            Json.parseToJsonElement(String(parts[0].second)),
        )
        // The clock footer stays on the device: only the logical save is uploaded.
        assertArrayEquals(emerald.logicalBytes, parts[1].second)
        assertEquals(0x20000, parts[1].second.size)
        assertArrayEquals(crystal.logicalBytes, parts[2].second)
    }

    @Test
    fun aConflictFromPrepareArrivesAsItsConflicts() = runBlocking {
        // A 409 carrying code SYNC_CONFLICT is raised as SyncConflictException, with the error
        // text as its message and the conflicts list parsed.
        server.enqueue(
            MockResponse().setResponseCode(409).setBody(
                """{"error":"Both changed.","code":"SYNC_CONFLICT","conflicts":[{"gameSaveId":"g1","reason":"BOTH_CHANGED"}]}""",
            ),
        )
        try {
            api.prepare(listOf(source("g1", "RED", ByteArray(0x8000), "b")), ConflictResolution.ABORT)
            // Reached only if prepare returns normally; fail throws AssertionError, which the
            // catch below does not handle.
            fail("prepare should raise the conflict")
        } catch (conflict: SyncConflictException) {
            assertEquals("Both changed.", conflict.message)
            assertEquals("BOTH_CHANGED", conflict.response.conflicts.single().reason)
        }
    }

    @Test
    fun anErrorBodyKeepsOnlyTheDiagnosticsThatPassTheirBounds() = runBlocking {
        server.enqueue(
            MockResponse().setResponseCode(422).setBody(
                """{"error":"  The save is not a Gen 3 file.  ","code":"SAVE_INVALID","stage":"prepare-sync",
                   "gameSaveId":"g1","gameCode":"EMERALD","supportReference":"ref:42"}""",
            ),
        )
        val error = httpError { api.prepare(listOf(source("g1", "EMERALD", ByteArray(0x20000), null)), ConflictResolution.ABORT) }
        assertEquals(422, error.statusCode)
        // The error text comes back trimmed of its surrounding spaces.
        assertEquals("The save is not a Gen 3 file.", error.message)
        assertEquals("SAVE_INVALID", error.errorCode)
        // A stage outside the upper-case token pattern is dropped rather than echoed.
        assertNull(error.stage)
        assertEquals("g1", error.gameSaveId)
        assertEquals("EMERALD", error.gameCode)
        // supportReference is kept exactly as sent, colon included.
        assertEquals("ref:42", error.supportReference)

        // A non-JSON error body yields a generic message built from the status code and no
        // errorCode.
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>oops</html>"))
        val generic = httpError { api.complete("run-1", dev.renvaro.android.sync.CompleteBody(emptyList())) }
        assertEquals("Sync request failed (HTTP 500).", generic.message)
        assertNull(generic.errorCode)
    }

    @Test
    fun anUnreadableRunStateNamesTheRun() = runBlocking {
        // A 200 reply whose body isn't JSON is reported as status 502 with SYNC_RESPONSE_INVALID,
        // stage SERVER_STATE and the requested run id.
        server.enqueue(MockResponse().setBody("not json"))
        val error = httpError { api.state("run-7") }
        assertEquals(502, error.statusCode)
        assertEquals("SYNC_RESPONSE_INVALID", error.errorCode)
        assertEquals("SERVER_STATE", error.stage)
        assertEquals("run-7", error.syncRunId)
        // The run id is placed in the path as /api/mobile/sync/<id>.
        assertEquals("/api/mobile/sync/run-7", server.takeRequest().path)
    }

    /**
     * Runs block and returns the SyncHttpException it throws; other exceptions propagate, and a
     * normal return fails the test with AssertionError.
     */
    private suspend fun httpError(block: suspend () -> Unit): SyncHttpException {
        try {
            block()
        } catch (error: SyncHttpException) {
            return error
        }
        throw AssertionError("expected a SyncHttpException")
    }
}
