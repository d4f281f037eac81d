/*
 * Sends the app's HTTPS requests to the sync server and turns the responses into typed results or
 * exceptions. Each public method builds an OkHttp request from url(), attaches a bearer token
 * through auth() (login does not), runs it through execute() or, for sync preparation,
 * executePrepare(), and decodes the body with the shared RenvaRoWireJson inside use so the
 * response is closed afterwards. A non-2xx status becomes a SyncHttpException through
 * parseSyncHttpException. A body that fails to decode becomes a 502 SyncHttpException with a code
 * and stage for that feature. The token and base URL are read again on every call, so sign-in and
 * host changes apply without building a new instance.
 */
package dev.renvaro.android.network

import dev.renvaro.android.sync.CompleteBody
import dev.renvaro.android.sync.ConflictResolution
import dev.renvaro.android.sync.Manifest
import dev.renvaro.android.sync.ManifestItem
import dev.renvaro.android.sync.PreparedRun
import dev.renvaro.android.sync.PreparedSource
import dev.renvaro.android.sync.RunState
import dev.renvaro.android.sync.SyncApi
import dev.renvaro.android.sync.SyncConflictException
import dev.renvaro.android.sync.SyncConflictResponse
import dev.renvaro.android.sync.SyncDevice
import dev.renvaro.android.sync.SyncErrorResponse
import dev.renvaro.android.sync.SyncHttpException
import dev.renvaro.android.sync.SyncTransportException

import java.io.IOException
import java.time.Duration

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Both token and baseUrl are lambdas called once per request rather than captured values. Signing
 * out, so that token returns null, makes the next authenticated call fail locally in auth() before
 * anything is sent.
 */
class RenvaRoApi internal constructor(
    private val token: () -> String?,
    private val device: SyncDevice,
    private val baseUrl: () -> String = { "https://sync-host.example/" },
) : SyncApi, PcRepository, GuideRepository, EventRepository, NationalDexRepository, PokemonDetailRepository {
    // OkHttp's callTimeout bounds the whole call, from connecting to reading the response body. A
    // 90-second budget leaves room for large multipart save uploads in prepare.
    private val client = OkHttpClient.Builder()
        .callTimeout(Duration.ofSeconds(90))
        .build()
    private val json = RenvaRoWireJson
    private val jsonType = "application/json".toMediaType()

    // This is the only request built without auth(), because it is how a token is obtained; it
    // ends in an explicit build() instead.
    suspend fun login(email: String, password: String): MobileLoginResponse {
        val request = Request.Builder().url(url("api/auth/mobile-token"))
            .post(json.encodeToString(MobileLoginBody(email, password)).toRequestBody(jsonType)).build()
        return execute(request).use { json.decodeFromString(it.body!!.string()) }
    }

    suspend fun currentUser(): MobileUser {
        val request = Request.Builder().url(url("api/mobile/me")).get().auth()
        return execute(request).use { json.decodeFromString(it.body!!.string()) }
    }

    suspend fun registerGame(displayName: String, gameCode: String): CreatedGame {
        val request = Request.Builder().url(url("api/mobile/games"))
            .post(json.encodeToString(CreateGameBody(displayName, gameCode)).toRequestBody(jsonType))
            .auth()
        return execute(request).use { json.decodeFromString(it.body!!.string()) }
    }

    suspend fun listGames(): List<CloudGame> {
        val request = Request.Builder().url(url("api/mobile/games")).get().auth()
        return execute(request).use { json.decodeFromString(it.body!!.string()) }
    }

    suspend fun setGameEnabled(gameSaveId: String, enabled: Boolean) {
        val request = Request.Builder().url(url("api/mobile/games/$gameSaveId"))
            .patch(json.encodeToString(PatchGameBody(enabled)).toRequestBody(jsonType))
            .auth()
        execute(request).close()
    }

    suspend fun deleteGame(gameSaveId: String) {
        val request = Request.Builder().url(url("api/mobile/games/$gameSaveId")).delete().auth()
        execute(request).close()
    }

    suspend fun deleteAccount() {
        val request = Request.Builder().url(url("api/mobile/me")).delete().auth()
        execute(request).close()
    }

    override suspend fun loadGuide(gameId: String?): GuideResponse {
        // A null gameId adds no query parameter, so the server receives an unfiltered guides
        // request.
        val httpUrl = url("api/guides").toHttpUrl().newBuilder().apply { gameId?.let { addQueryParameter("game", it) } }.build()
        val request = Request.Builder().url(httpUrl).get().auth()
        return execute(request).use {
            // The final request URL is passed along so relative sprite paths in the payload can be
            // resolved against it. Any decode or resolution failure is reported as a 502 with its
            // own code rather than a raw serialization error.
            try { json.decodeFromString<GuideResponse>(it.body?.string().orEmpty()).resolveSpriteUrls(request.url.toString()) }
            catch (_: Exception) { throw SyncHttpException(502, "The server returned invalid Guides data.", "GUIDE_RESPONSE_INVALID", "GUIDE_LOAD") }
        }
    }

    override suspend fun loadEventCatalog(gameId: String): EventCatalog {
        // A blank or overlong identifier fails here with IllegalArgumentException before any
        // network call. For example, 201 characters is rejected and 200 is accepted.
        require(gameId.isNotBlank() && gameId.length <= 200) { "A bounded game identifier is required." }
        val httpUrl = url("api/events").toHttpUrl().newBuilder().addQueryParameter("gameId", gameId).build()
        val request = Request.Builder().url(httpUrl).get().auth()
        return execute(request).use {
            decodeEventResponse<EventCatalog>(it, "catalog").resolveSpriteUrls(request.url.toString())
        }
    }

    override suspend fun stageEvent(command: StageEventCommand): StageEventResult {
        val request = Request.Builder().url(url("api/events"))
            .post(json.encodeToString(command).toRequestBody(jsonType))
            .auth()
        return execute(request).use { decodeEventResponse(it, "staging result") }
    }

    override suspend fun loadNationalDex(): NationalDexCatalog {
        val request = Request.Builder().url(url("api/dex/national")).get().auth()
        return execute(request).use {
            try { json.decodeFromString<NationalDexCatalog>(it.body?.string().orEmpty()).resolveSpriteUrls(request.url.toString()) }
            catch (_: Exception) { throw SyncHttpException(502, "The server returned invalid National Pokédex data.", "NATIONAL_DEX_RESPONSE_INVALID", "NATIONAL_DEX_LOAD") }
        }
    }

    override suspend fun loadPokemonDetail(slug: String): PokemonDetail {
        // The slug must be 1 to 120 characters of lowercase letters and digits in groups joined by
        // single hyphens. "mr-mime" passes, while "Mr-Mime", "-mime" and "mr--mime" are rejected
        // locally.
        require(slug.length in 1..120 && pokemonDetailSlug.matches(slug)) {
            "A canonical Pokémon variant slug is required."
        }
        // addPathSegment appends the slug as one encoded path segment, so it cannot add extra path
        // levels.
        val httpUrl = url("api/pokemon").toHttpUrl().newBuilder()
            .addPathSegment(slug)
            .build()
        val request = Request.Builder().url(httpUrl).get().auth()
        return execute(request).use {
            try { json.decodeFromString<PokemonDetail>(it.body?.string().orEmpty()).resolveSpriteUrls(request.url.toString()) }
            catch (_: Exception) {
                throw SyncHttpException(
                    502,
                    "The server returned invalid Pokémon detail data.",
                    "POKEMON_DETAIL_RESPONSE_INVALID",
                    "POKEMON_DETAIL_LOAD",
                )
            }
        }
    }

    override suspend fun loadPcWorkspace(): PcWorkspace {
        val request = Request.Builder().url(url("api/pc")).get().auth()
        return execute(request).use {
            decodePcResponse<PcWorkspace>(it, "workspace", "PC_WORKSPACE").resolveSpriteUrls(request.url.toString())
        }
    }

    // Slot-changing commands share postPcCommand and decode to PcMutationResult. Box organisation
    // and previews go through postPcValue with their own label and stage.
    override suspend fun depositToPc(source: PcGameSlot, destination: PcVaultSlot?): PcMutationResult =
        postPcCommand(PcDepositCommand(source = source, destination = destination))

    override suspend fun withdrawFromPc(vaultPokemonId: String, destination: PcGameSlot): PcMutationResult =
        postPcCommand(PcWithdrawCommand(vaultPokemonId = vaultPokemonId, destination = destination))

    override suspend fun createVaultBox(name: String): PcVaultOrganizationResult =
        postPcValue(PcCreateVaultBoxCommand(name = name), "box creation", "PC_ORGANIZE")

    override suspend fun renameVaultBox(boxId: String, name: String): PcVaultOrganizationResult =
        postPcValue(PcRenameVaultBoxCommand(boxId = boxId, name = name), "box rename", "PC_ORGANIZE")

    override suspend fun deleteVaultBox(boxId: String): PcVaultOrganizationResult =
        postPcValue(PcDeleteVaultBoxCommand(boxId = boxId), "box deletion", "PC_ORGANIZE")

    override suspend fun moveInVault(
        vaultPokemonId: String,
        destination: PcVaultSlot,
    ): PcVaultOrganizationResult =
        postPcValue(PcMoveVaultCommand(vaultPokemonId = vaultPokemonId, destination = destination), "box move", "PC_ORGANIZE")

    override suspend fun moveInGame(source: PcGameSlot, destination: PcGameSlot): PcMutationResult =
        postPcCommand(PcMoveCommand(source = source, destination = destination))

    override suspend fun transferBetweenGames(source: PcGameSlot, destination: PcGameSlot): PcMutationResult =
        postPcCommand(PcTransferCommand(source = source, destination = destination))

    override suspend fun release(source: PcReleaseSource): PcMutationResult =
        postPcCommand(PcReleaseCommand(source = source))

    override suspend fun bulkDeposit(sources: List<PcGameSlot>): PcMutationResult =
        postPcCommand(PcBulkDepositCommand(sources = sources))

    override suspend fun bulkRelease(sources: List<PcReleaseSource>): PcMutationResult =
        postPcCommand(PcBulkReleaseCommand(sources = sources))

    override suspend fun checkRelearn(source: PcGameSlot): PcRelearnPreview =
        postPcValue(PcCheckRelearnCommand(source = source), "move options", "PC_CHECK_RELEARN")

    override suspend fun relearn(source: PcGameSlot, moveIds: List<Int>): PcMutationResult =
        postPcCommand(PcRelearnCommand(source = source, moveIds = moveIds))

    override suspend fun checkEvolution(source: PcGameSlot): PcEvolutionPreview =
        postPcValue(
            PcEvolutionCheckCommand(source = PcGameCheckSource(source = source)),
            "evolution options",
            "PC_CHECK_EVOLUTION",
        )

    override suspend fun evolve(source: PcGameSlot, moveLearning: List<PcMoveLearning>): PcMutationResult =
        postPcCommand(PcEvolveCommand(source = source, moveLearning = moveLearning))

    override suspend fun cancelPcBatch(expectedBatchId: String?): PcCancelResult {
        // With expectedBatchId present, the DELETE carries it as batchId. Without it, the request
        // names no batch.
        val httpUrl = url("api/pc").toHttpUrl().newBuilder().apply {
            if (expectedBatchId != null) addQueryParameter("batchId", expectedBatchId)
        }.build()
        val request = Request.Builder().url(httpUrl).delete().auth()
        return execute(request).use { decodePcResponse(it, "cancellation", "PC_CANCEL") }
    }

    override suspend fun prepare(sources: List<PreparedSource>, resolution: ConflictResolution): PreparedRun {
        // Every item gets the same resolution name. baseHash comes from the registration's last
        // applied hash, while sourceHash is the hash of the bytes uploaded below.
        val manifest = Manifest(
            device = device,
            items = sources.map { source ->
                ManifestItem(
                    gameSaveId = source.registration.gameSaveId,
                    expectedGameCode = source.registration.gameCode,
                    sourceHash = source.logicalSha256,
                    baseHash = source.registration.lastAppliedHash,
                    resolution = resolution.name,
                )
            },
        )
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("manifest", json.encodeToString(manifest))
        // Each save is its own multipart part named after its gameSaveId, so the server can pair
        // it with the matching manifest item. The filename "save.bin" is the same for every part.
        sources.forEach { source ->
            body.addFormDataPart("file:${source.registration.gameSaveId}", "save.bin",
                source.logicalBytes.toRequestBody("application/octet-stream".toMediaType()))
        }
        // This call uses executePrepare instead of execute so a 409 can surface as a
        // SyncConflictException.
        val request = Request.Builder().url(url("api/mobile/sync/prepare")).post(body.build()).auth()
        return executePrepare(request).use {
            try { json.decodeFromString<PreparedRun>(it.body!!.string()) }
            catch (_: Exception) { throw SyncHttpException(502, "The server returned an invalid prepared-sync response.", "SYNC_RESPONSE_INVALID", "PREPARE_SYNC") }
        }
    }

    override suspend fun complete(syncRunId: String, body: CompleteBody) {
        // Only IOException from building or running the request is wrapped as
        // SyncTransportException. A SyncHttpException from a non-2xx status propagates as thrown.
        try {
            val request = Request.Builder().url(url("api/mobile/sync/$syncRunId/complete"))
                .post(json.encodeToString(body).toRequestBody(jsonType))
                .auth()
            execute(request).close()
        } catch (error: IOException) {
            throw SyncTransportException(error)
        }
    }

    override suspend fun fail(syncRunId: String, reason: String) {
        // Unlike complete, transport failures here propagate as the raw IOException.
        val request = Request.Builder().url(url("api/mobile/sync/$syncRunId/fail"))
            .post(json.encodeToString(FailureBody(reason)).toRequestBody(jsonType))
            .auth()
        execute(request).close()
    }

    override suspend fun state(syncRunId: String): RunState {
        val request = Request.Builder().url(url("api/mobile/sync/$syncRunId")).get().auth()
        return execute(request).use {
            // The run ID is attached as syncRunId on the error.
            try { json.decodeFromString(it.body!!.string()) } catch (_: Exception) {
                throw SyncHttpException(
                    502, "The server returned an invalid sync-state response.", "SYNC_RESPONSE_INVALID",
                    "SERVER_STATE", syncRunId = syncRunId,
                )
            }
        }
    }

    // The reified Command lets json.encodeToString pick the serializer for the concrete command
    // type at compile time. Every call posts to api/pc and decodes with the label "mutation" and
    // stage PC_STAGE.
    private suspend inline fun <reified Command> postPcCommand(command: Command): PcMutationResult {
        val request = Request.Builder().url(url("api/pc"))
            .post(json.encodeToString(command).toRequestBody(jsonType)).auth()
        return execute(request).use { decodePcResponse(it, "mutation", "PC_STAGE") }
    }

    // Value is inferred from the caller's declared return type, for example PcRelearnPreview for
    // checkRelearn. That is why callers state it on the override rather than here.
    private suspend inline fun <reified Command, reified Value> postPcValue(
        command: Command,
        label: String,
        stage: String,
    ): Value {
        val request = Request.Builder().url(url("api/pc"))
            .post(json.encodeToString(command).toRequestBody(jsonType)).auth()
        return execute(request).use { decodePcResponse(it, label, stage) }
    }

    // A missing body becomes an empty string, which fails to decode and is reported as the same
    // 502 PC_RESPONSE_INVALID error as malformed JSON. The label appears in the message and the
    // stage is passed through.
    private inline fun <reified Value> decodePcResponse(response: Response, label: String, stage: String): Value =
        try { json.decodeFromString<Value>(response.body?.string().orEmpty()) }
        catch (_: Exception) { throw SyncHttpException(502, "The server returned an invalid My PC $label response.", "PC_RESPONSE_INVALID", stage) }

    private inline fun <reified Value> decodeEventResponse(response: Response, label: String): Value =
        try { json.decodeFromString<Value>(response.body?.string().orEmpty()) }
        catch (_: Exception) { throw SyncHttpException(502, "The server returned an invalid Events $label response.", "EVENT_RESPONSE_INVALID", "EVENTS") }

    // This builds the final Request, so it must be the last call in each builder chain. A null
    // token throws "Sign in first." without any network traffic.
    private fun Request.Builder.auth(): Request {
        val bearer = token() ?: throw IllegalStateException("Sign in first.")
        return header("Authorization", "Bearer $bearer").build()
    }

    private fun url(path: String): String {
        val base = baseUrl()
        // A non-HTTPS base is rejected with IllegalArgumentException before the bearer token could
        // be sent.
        require(base.startsWith("https://")) { "Production RenvaRo API must use HTTPS." }
        // Trailing slashes on the base are removed and exactly one is added. A base ending in "//"
        // plus "api/pc" therefore still yields a single slash before "api".
        return base.trimEnd('/') + "/" + path
    }

    // OkHttp's blocking execute runs on Dispatchers.IO so suspending callers do not block their
    // own thread. On success the open response is returned and the caller must close it.
    private suspend fun executePrepare(request: Request): Response = withContext(Dispatchers.IO) {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            // At most 16,384 characters of the error body are kept. A missing body is replaced by
            // "HTTP <code>", which is not valid JSON and so falls through to the generic error.
            val text = response.body?.string()?.take(16_384) ?: "HTTP ${response.code}"
            response.close()
            // A 409 may carry a structured sync conflict; anything else becomes a generic HTTP error.
            if (response.code == 409) {
                val conflict = runCatching {
                    json.decodeFromString<SyncConflictResponse>(text)
                }.getOrNull()
                // A 409 is treated as a conflict only when its body decodes and its code is
                // exactly SYNC_CONFLICT. A 409 with any other body goes to parseSyncHttpException
                // like other statuses.
                if (conflict?.code == "SYNC_CONFLICT") throw SyncConflictException(conflict)
            }
            throw parseSyncHttpException(response.code, text)
        }
        response
    }

    // The status is saved before close so the thrown exception carries it. A missing error body
    // becomes an empty string, which parseSyncHttpException turns into the default message.
    private suspend fun execute(request: Request): Response = withContext(Dispatchers.IO) {
        val response = client.newCall(request).execute()
        if (!response.isSuccessful) {
            val text = response.body?.string()?.take(16_384).orEmpty()
            val status = response.code
            response.close()
            throw parseSyncHttpException(status, text)
        }
        response
    }
}

/**
 * ignoreUnknownKeys lets responses carry extra fields without breaking decoding. explicitNulls and
 * encodeDefaults make request bodies include null and default-valued properties instead of
 * omitting them.
 */
val RenvaRoWireJson = Json {
  ignoreUnknownKeys = true
  explicitNulls = true
  encodeDefaults = true
}

private val pokemonDetailSlug = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

/**
 * This returns the value only if it is non-blank, within maxLength and fully matches the pattern,
 * and null otherwise. For example, "SYNC_CONFLICT" passes the error-code pattern while
 * "sync_conflict" yields null.
 */
private fun diagnosticToken(value: String?, maxLength: Int, pattern: Regex): String? = value?.takeIf {
  it.isNotBlank() && it.length <= maxLength && pattern.matches(it)
}

/**
 * Identifiers are not pattern-checked, only held to 100 characters with no control characters. Any
 * other text, including spaces, is kept.
 */
private fun diagnosticIdentifier(value: String?): String? = value?.takeIf {
  it.isNotBlank() &&
    it.length <= 100 &&
    it.none(Char::isISOControl)
}

// Decodes at most 16 KiB of the structured error body and never echoes the raw text; the message and each
// diagnostic field are kept only when they pass their bounds and patterns, otherwise a generic message is used.
@Throws(IOException::class)
fun parseSyncHttpException(statusCode: Int, responseBody: String): SyncHttpException {
  // A body that is not a valid SyncErrorResponse yields null here. For example, a plain-text 500
  // body gives the message "Sync request failed (HTTP 500)." and null for every diagnostic field.
  val response = runCatching {
    RenvaRoWireJson.decodeFromString(SyncErrorResponse.serializer(), responseBody.take(16 * 1024))
  }.getOrNull()
  val defaultMessage = "Sync request failed (HTTP $statusCode)."
  return SyncHttpException(
    statusCode = statusCode,
    message = response?.error?.trim()?.filter { it == '\n' || !it.isISOControl() }?.takeIf {
      it.isNotEmpty() && it.length <= 500
    } ?: defaultMessage,
    errorCode = diagnosticToken(response?.code, 100, Regex("^[A-Z][A-Z0-9_]*$")),
    stage = diagnosticToken(response?.stage, 64, Regex("^[A-Z][A-Z0-9_]*$")),
    gameSaveId = diagnosticIdentifier(response?.gameSaveId),
    gameCode = diagnosticToken(response?.gameCode, 32, Regex("^[A-Z][A-Z0-9]*$")),
    syncRunId = diagnosticIdentifier(response?.syncRunId),
    supportReference = diagnosticToken(
      response?.supportReference,
      100,
      Regex("^[A-Za-z0-9._:-]+$")
    ),
  )
}
