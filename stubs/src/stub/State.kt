/* The stand-in's in-memory state (see StandIn.kt): accounts, their games, the cloud vault, the staged batch, sync runs. */
package stub

import java.util.UUID
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class Species(val raw: JsonObject) {
    val n = raw["n"].i!!
    val name = raw["name"].s!!
    val slug = name.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val gen = when { n <= 151 -> 1; n <= 251 -> 2; n <= 386 -> 3; n <= 493 -> 4; n <= 649 -> 5; n <= 721 -> 6; else -> 7 }
    val types = raw["t"].strs
    val from = raw["from"].i
    val female = raw["female"].b == true
    val forms = raw["forms"].arr.map { it.jsonObject }
}

/** One appearance the dex lists: the base species, its female look, or a form. */
data class Variant(val id: String, val slug: String, val sp: Species, val formIndex: Int, val formName: String?, val gender: String?, val types: List<String>, val gen: Int, val order: Int)

class SeedData(val seed: JsonObject) {
    val species = seed["species"].arr.map { Species(it.jsonObject) }
    val byNumber = species.associateBy { it.n }
    val variants: List<Variant> = species.flatMap { sp ->
        buildList {
            add(Variant("${sp.n}", sp.slug, sp, 0, null, if (sp.female) "MALE" else null, sp.types, sp.gen, size))
            if (sp.female) add(Variant("${sp.n}-f", "${sp.slug}-f", sp, 0, null, "FEMALE", sp.types, sp.gen, size))
            sp.forms.forEachIndexed { k, f -> add(Variant("${sp.n}-${k + 1}", f["slug"].s!!, sp, k + 1, f["name"].s, null, f["t"].strs, f["gen"].i ?: sp.gen, size)) }
        }
    }.mapIndexed { k, v -> v.copy(order = k) }
    fun move(id: Int) = seed["moves"][id.toString()].arr.let { Triple(it[0].s!!, it[1].s, it[2].i!!) }
    fun species(n: Int) = byNumber[n] ?: fail(404, "Species $n is not known.", "SPECIES_NOT_FOUND")
    /** The moves a species can know: Tackle and Growl, then those of its types. */
    fun learnset(sp: Species) = (listOf(33, 45) + sp.types.flatMap { seed["typeMoves"][it].ints } + sp.raw["learn"].ints).distinct()
    fun variantOf(m: Mon): Variant {
        val all = variants.filter { it.sp.n == m.species }.ifEmpty { fail(404, "Species ${m.species} is not known.", "SPECIES_NOT_FOUND") }
        return all.firstOrNull { m.form > 0 && it.formIndex == m.form } ?: all.firstOrNull { m.form == 0 && m.gender == "FEMALE" && it.gender == "FEMALE" } ?: all.first()
    }
    fun mon(o: JsonElement, uid: String): Mon {
        val sp = species(o["s"].i!!)
        return Mon(uid, sp.n, o["f"].i ?: 0, o["l"].i ?: 5, o["g"].s ?: if (sp.female) "MALE" else "GENDERLESS", o["sh"].b == true,
            learnset(sp).take(3), o["i"].i ?: 0, o["egg"].b == true)
    }
}

data class Mon(val uid: String, val species: Int, val form: Int, val level: Int, val gender: String, val shiny: Boolean,
    val moves: List<Int>, val heldItem: Int = 0, val isEgg: Boolean = false, val nickname: String = "")

class Head(val bytes: ByteArray, val hash: String, val version: Long)

class Game(val id: String, var displayName: String, val gameCode: String, var enabled: Boolean) {
    val gen = gameGeneration(gameCode)
    val boxCount = geometry(gen).first
    val slots = geometry(gen).second
    var head: Head? = null
    val bases = mutableMapOf<String, String>()
    var boxes = mutableMapOf<Int, Mon>()
    var rev = 0L
    var pending = false
    var lastSyncedAt: String? = null
    var staged = mutableListOf<String>()
    val snapshot get() = head?.let { sha256("$id:$rev:${it.hash}".toByteArray()) }
    fun cloudJson() = o("id" to id, "displayName" to displayName, "gameCode" to gameCode, "enabled" to enabled)
    fun touch(w: World, pending: Boolean = true) { rev = w.nextRev(); if (pending) this.pending = true }
    fun firstFree(blocked: Set<Int>): Int? = (0 until boxCount * slots).map { (it / slots) * 1000 + it % slots }.firstOrNull { it !in boxes && it !in blocked }
}

data class VBox(val id: String, val name: String, val position: Int, val reserved: List<Int> = emptyList())
data class VEntry(val id: String, val state: String, val boxId: String, val slot: Int, val mon: Mon, val depositedAt: String)
class GameSnap(val boxes: Map<Int, Mon>, val pending: Boolean, val staged: List<String>)
class Batch(val id: String, val kind: String, val createdAt: String, val games: Map<String, GameSnap>, var vault: List<VEntry>) {
    var count = 0
}
class Out(val gameId: String, val bytes: ByteArray, val hash: String, val version: Long)
class Run(val id: String, val device: String, val outputs: List<Out>, var status: String, var error: String? = null) {
    fun stateJson() = o("syncRunId" to id, "id" to id, "status" to status, "errorMessage" to error)
}

class Account(val id: String, val env: String, val email: String, val username: String?, val password: String) {
    val games = mutableListOf<Game>()
    val vaultBoxes = mutableListOf<VBox>()
    var vault = mutableListOf<VEntry>()
    var batch: Batch? = null
    val runs = mutableMapOf<String, Run>()
    fun userJson() = o("id" to id, "email" to email, "username" to username)
    fun game(id: String) = games.firstOrNull { it.id == id } ?: fail(404, "This game is not registered to your account.", "GAME_NOT_FOUND", gameSaveId = id.take(100))
    fun run(id: String) = runs[id] ?: fail(404, "This sync run does not exist.", "SYNC_RUN_NOT_FOUND", "SERVER_STATE")
    fun register(body: JsonObject, w: World): JsonElement {
        val name = body["displayName"].s?.trim().orEmpty()
        val code = body["gameCode"].s?.trim()?.uppercase().orEmpty()
        if (name.isEmpty() || name.length > 80) fail(400, "A game name of 1 to 80 characters is required.", "BAD_REQUEST", "REGISTER_GAME")
        gameGeneration(code)
        val g = Game(w.newId("g"), name, code, body["enabled"].b ?: true).also(games::add)
        return o("id" to g.id, "displayName" to g.displayName, "gameCode" to g.gameCode)
    }
    /** Every Pokémon the account holds: in its synced games' boxes and in the vault. */
    fun allMons(): List<Pair<Game?, Mon>> = games.filter { it.head != null }.flatMap { g -> g.boxes.values.map { g to it } } + vault.map { null to it.mon }
}

class World(val data: SeedData) {
    val accounts = mutableListOf<Account>()
    val tokens = mutableMapOf<String, Account>()
    private var counter = 0L
    fun nextRev() = ++counter
    fun newId(prefix: String) = "$prefix-" + UUID.randomUUID().toString().take(13)
    val blocked: Set<Int> = data.seed["blocked"].arr.map { it["box"].i!! * 1000 + it["slot"].i!! }.toSet()
    fun blockedReason(box: Int, slot: Int) = data.seed["blocked"].arr.firstOrNull { it["box"].i == box && it["slot"].i == slot }?.get("reason").s

    init {
        data.seed["users"].arr.forEach { u ->
            val a = Account(u["id"].s!!, u["env"].s!!, u["email"].s!!, u["username"].s, u["password"].s!!).also(accounts::add)
            u["games"].arr.forEach { gj ->
                val g = Game(gj["id"].s!!, gj["displayName"].s!!, gj["gameCode"].s!!, true).also(a.games::add)
                if (gj["synced"].b == true) seedGame(g, seedSave(g.gameCode))
            }
            data.seed["vault"]["boxes"].arr.forEachIndexed { k, b -> a.vaultBoxes += VBox("vb-${a.id}-$k", b["name"].s!!, k, b["reserved"].ints) }
            data.seed["vault"]["pokemon"].arr.forEach { m ->
                a.vault += VEntry(newId("vp"), "AVAILABLE", a.vaultBoxes[m["b"].i!!].id, m["x"].i!!, data.mon(m, newId("m")), "2026-11-01T12:00:00Z")
            }
        }
    }

    /** A game's first cloud copy: its boxes are filled from the seed data, as far as its generation allows. */
    fun seedGame(g: Game, bytes: ByteArray) {
        g.head = Head(bytes, sha256(bytes), 1)
        g.lastSyncedAt = now()
        g.boxes = data.seed["boxes"].arr.filter { data.species(it["s"].i!!).gen <= g.gen && it["x"].i!! < g.slots }
            .associate { it["b"].i!! * 1000 + it["x"].i!! to data.mon(it, newId("m")) }.toMutableMap()
        g.touch(this, pending = false)
    }

    fun env(host: String) = if (host.startsWith("app-dev.") || host.startsWith("dev-api.")) "dev" else "prod"

    fun login(r: Req): JsonElement {
        val email = r.json["email"].s?.trim().orEmpty()
        val a = accounts.firstOrNull { it.env == env(r.host) && it.email.equals(email, true) && it.password == r.json["password"].s }
            ?: fail(401, "Incorrect e-mail or password.", "INVALID_CREDENTIALS", "SIGN_IN")
        val token = "rv_" + UUID.randomUUID().toString().replace("-", "")
        tokens[token] = a
        return o("token" to token, "user" to a.userJson())
    }

    fun account(r: Req): Account {
        val a = r.bearer?.let(tokens::get)?.takeIf { it.env == env(r.host) && it in accounts }
        return a ?: fail(401, "Your session has ended. Sign in again.", "UNAUTHORIZED", "AUTH")
    }

    fun deleteAccount(a: Account) {
        accounts.remove(a)
        tokens.values.removeIf { it === a }
    }

    fun gameById(id: String) = accounts.flatMap { it.games }.first { it.id == id }
}
