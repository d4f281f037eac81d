/* The stand-in's sync runs (see StandIn.kt): per game a cloud head and each device's base. */
package stub

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.MultipartReader
import okio.Buffer

object Sync {
    fun prepare(w: World, a: Account, r: Req): JsonElement {
        val boundary = r.raw.getHeader("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) fail(400, "A multipart body is required.", "SYNC_MANIFEST_INVALID", "PREPARE_SYNC")
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(Buffer().write(r.bytes), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
                if (name != null) parts[name] = part.body.readByteArray()
            }
        }
        val manifest = runCatching { Json.parseToJsonElement(String(parts["manifest"]!!)).jsonObject }.getOrNull()
            ?: fail(400, "The sync manifest is missing or invalid.", "SYNC_MANIFEST_INVALID", "PREPARE_SYNC")
        val device = manifest["device"]["id"].s ?: fail(400, "The sync manifest names no device.", "SYNC_MANIFEST_INVALID", "PREPARE_SYNC")
        val items = manifest["items"].arr
        if (items.isEmpty() || items.map { it["gameSaveId"].s }.distinct().size != items.size) {
            fail(400, "The sync manifest must list each game once.", "SYNC_MANIFEST_INVALID", "PREPARE_SYNC")
        }
        val conflicts = mutableListOf<JsonElement>()
        val outputs = mutableListOf<Pair<Out, JsonObject>>()
        for (item in items) {
            val g = a.game(item["gameSaveId"].s.orEmpty())
            if (item["expectedGameCode"].s != g.gameCode) fail(409, "${g.displayName} is registered as ${g.gameCode}.", "GAME_CODE_MISMATCH", "PREPARE_SYNC", g.id)
            val bytes = parts["file:${g.id}"] ?: fail(400, "The file of ${g.displayName} is missing.", "SYNC_FILE_MISSING", "PREPARE_SYNC", g.id)
            val source = sha256(bytes)
            if (source != item["sourceHash"].s) fail(400, "The file of ${g.displayName} does not match its hash.", "SYNC_HASH_MISMATCH", "PREPARE_SYNC", g.id)
            val base = item["baseHash"].s
            val head = g.head
            val known = g.bases[device]
            val reason = when {
                head == null || source == head.hash -> null
                base == null -> "NEW_DEVICE_WITH_LOCAL_SAVE"
                base != known -> "DEVICE_BASE_MISMATCH"
                base == head.hash || source == base -> null
                else -> "BOTH_CHANGED"
            }
            val resolution = item["resolution"].s
            val action = when {
                head == null -> "SEED"
                source == head.hash -> "UNCHANGED"
                reason != null && resolution == "USE_CLOUD" -> "PULL"
                reason != null && resolution == "USE_LOCAL" -> "FORCE_PUSH"
                reason != null -> {
                    conflicts += o(
                        "gameSaveId" to g.id, "localHash" to source, "deviceBaseHash" to base, "serverDeviceBaseHash" to known,
                        "headHash" to head.hash, "headVersion" to head.version, "reason" to reason,
                        "allowedResolutions" to listOf("USE_CLOUD", "USE_LOCAL"),
                    )
                    continue
                }
                base == head.hash -> "PUSH"
                else -> "PULL"
            }
            val output = if (action == "PULL") head!!.bytes else bytes
            val version = when (action) { "SEED" -> 1L; "UNCHANGED", "PULL" -> head!!.version; else -> head!!.version + 1 }
            val before = a.batch?.games?.get(g.id)?.boxes?.values?.map { it.species }?.toSet()
            val now = g.boxes.values.map { it.species }.toSet()
            val added = before?.let { now - it }.orEmpty().sorted()
            val removed = before?.let { it - now }.orEmpty().sorted()
            outputs += Out(g.id, output, sha256(output), version) to o(
                "gameSaveId" to g.id, "originalHash" to source, "outputHash" to sha256(output),
                "updatedSaveBase64" to Base64.getEncoder().encodeToString(output), "addedSpecies" to added, "removedSpecies" to removed,
                "warnings" to emptyList<String>(), "action" to action, "expectedHeadHash" to head?.hash, "expectedHeadVersion" to (head?.version ?: 0),
                "resultingHeadHash" to sha256(output), "resultingHeadVersion" to version,
            )
        }
        if (conflicts.isNotEmpty()) throw ConflictFail(o("error" to "The saves have conflicting changes.", "code" to "SYNC_CONFLICT", "conflicts" to conflicts))
        a.runs.values.filter { it.status == "READY" }.forEach { it.status = "EXPIRED" }
        val run = Run(w.newId("run"), device, outputs.map { it.first }, "READY").also { a.runs[it.id] = it }
        return o(
            "syncRunId" to run.id, "status" to "READY",
            "addedSpecies" to outputs.flatMap { it.second["addedSpecies"].ints }.distinct(),
            "removedSpecies" to outputs.flatMap { it.second["removedSpecies"].ints }.distinct(),
            "outputs" to outputs.map { it.second }, "protocolVersion" to 2,
        )
    }

    fun complete(w: World, a: Account, id: String, body: JsonObject): JsonElement {
        val run = a.run(id)
        if (run.status != "READY") fail(409, "This sync run is ${run.status.lowercase()}.", "SYNC_RUN_NOT_READY", "COMPLETE_SYNC")
        val applied = body["items"].arr.associate { it["gameSaveId"].s to it["appliedHash"].s }
        if (applied != run.outputs.associate { it.gameId to it.hash }) {
            fail(409, "The applied files do not match the prepared sync.", "SYNC_COMPLETE_MISMATCH", "COMPLETE_SYNC")
        }
        for (out in run.outputs) {
            val g = a.games.firstOrNull { it.id == out.gameId } ?: continue
            if (g.head == null) w.seedGame(g, out.bytes) else if (g.head!!.hash != out.hash) g.head = Head(out.bytes, out.hash, out.version)
            g.bases[run.device] = out.hash
            g.lastSyncedAt = now()
        }
        // The staged My PC batch is now in the saves.
        a.batch = null
        a.games.forEach { if (it.pending) { it.pending = false; it.touch(w, pending = false) } }
        a.vault = a.vault.map { if (it.state == "PENDING_DEPOSIT") it.copy(state = "AVAILABLE") else it }.toMutableList()
        run.status = "APPLIED"
        return run.stateJson()
    }

    fun failRun(a: Account, id: String, body: JsonObject): JsonElement {
        val run = a.run(id)
        if (run.status == "READY") { run.status = "FAILED"; run.error = body["reason"].s?.take(400) }
        return run.stateJson()
    }
}

/** A 409 whose body is a sync/SyncConflictResponse. */
class ConflictFail(val body: JsonElement) : Exception("SYNC_CONFLICT")
