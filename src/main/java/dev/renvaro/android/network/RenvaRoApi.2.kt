package dev.renvaro.android.network

import dev.renvaro.android.sync.SyncErrorResponse
import dev.renvaro.android.sync.SyncHttpException
import java.io.IOException
import kotlinx.serialization.json.Json

val RenvaRoWireJson = Json {
  // Extra fields in an error body are skipped rather than failing the decode.
  ignoreUnknownKeys = true
  explicitNulls = true
  encodeDefaults = true
}

private val pokemonDetailSlug = Regex("^[a-z0-9]+(?:-[a-z0-9]+)*$")

private fun diagnosticToken(value: String?, maxLength: Int, pattern: Regex): String? = value?.takeIf {
  it.isNotBlank() && it.length <= maxLength && pattern.matches(it)
}

private fun diagnosticIdentifier(value: String?): String? = value?.takeIf {
  // Identifiers get no character pattern, only the 100-character limit and no control characters.
  it.isNotBlank() &&
    it.length <= 100 &&
    it.none(Char::isISOControl)
}

// Decodes at most 16 KiB of the structured error body and never echoes the raw text; the message and each
// diagnostic field are kept only when they pass their bounds and patterns, otherwise a generic message is used.
@Throws(IOException::class)
fun parseSyncHttpException(statusCode: Int, responseBody: String): SyncHttpException {
  // Cutting at 16 KiB can split the JSON; that decode failure, like any other, leaves response
  // null, so every field falls back.
  val response = runCatching {
    RenvaRoWireJson.decodeFromString(SyncErrorResponse.serializer(), responseBody.take(16 * 1024))
  }.getOrNull()
  val defaultMessage = "Sync request failed (HTTP $statusCode)."
  return SyncHttpException(
    statusCode = statusCode,
    userMessage = response?.error?.trim()?.filter { it == '\n' || !it.isISOControl() }?.takeIf {
      // Newlines survive the filter; the 500 limit is checked after trimming and filtering.
      it.isNotEmpty() && it.length <= 500
    } ?: defaultMessage,
    code = diagnosticToken(response?.code, 100, Regex("^[A-Z][A-Z0-9_]*$")),
    operationStage = diagnosticToken(response?.stage, 64, Regex("^[A-Z][A-Z0-9_]*$")),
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
