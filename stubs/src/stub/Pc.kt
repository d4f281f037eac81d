/* The stand-in's My PC (see StandIn.kt): games' boxes, the cloud vault and the one staged batch, as network/Pc*.kt read them. */
package stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object Pc {
    private const val STAGE = "PC_STAGE"

    fun spriteUrl(host: String, slug: String, shiny: Boolean = false) = "https://$host/sprites/pokemon/${if (shiny) "shiny-" else ""}$slug.png"

    private fun stats(v: Int) = o("hp" to v, "attack" to v, "defense" to v, "specialAttack" to v, "specialDefense" to v, "speed" to v)

    private fun itemName(w: World, item: Int) = w.data.species.firstOrNull { it.raw["trade"].i == item && item > 0 }?.raw?.get("item").s

    /** The trade evolutions the seed data gives a Pokémon, judged for a game of generation [gen]. */
    fun trades(w: World, m: Mon, gen: Int) = w.data.species.filter { it.from == m.species && it.raw["trade"] != null }.map { t ->
        val item = t.raw["trade"].i ?: 0
        val reason = when {
            m.isEgg -> "An Egg cannot evolve."
            t.gen > gen -> "${t.name} does not exist in Generation $gen games."
            item != 0 && m.heldItem != item -> "Needs to hold a ${t.raw["item"].s}."
            else -> null
        }
        Triple(t, item, reason)
    }

    fun monJson(w: World, m: Mon, box: Int, slot: Int, host: String, gen: Int = 7): JsonObject {
        val sp = w.data.species(m.species)
        val v = w.data.variantOf(m)
        return o(
            "box" to box, "slot" to slot, "species" to sp.n, "form" to m.form, "variantSlug" to v.slug, "ownedVariantSlugs" to listOf(v.slug),
            "formName" to v.formName, "generation" to v.gen, "displayOrder" to v.order, "speciesName" to sp.name,
            "nickname" to m.nickname.ifEmpty { if (m.isEgg) "Egg" else sp.name }, "level" to m.level, "gender" to m.gender, "shiny" to m.shiny,
            "nature" to "Hardy", "ability" to sp.raw["a"].strs.firstOrNull(), "heldItem" to m.heldItem, "heldItemName" to itemName(w, m.heldItem),
            "moves" to m.moves.map { id -> w.data.move(id).let { (n, t, pp) -> o("id" to id, "name" to n, "type" to t, "pp" to pp, "ppUps" to 0) } },
            "ivs" to stats(31), "evs" to stats(0), "legal" to true, "isEgg" to m.isEgg, "types" to v.types,
            "tradeEvolutions" to trades(w, m, gen).map { (t, item, reason) ->
                o("species" to t.n, "form" to 0, "name" to t.name, "method" to "TRADE", "requiredItem" to item, "requiredItemName" to t.raw["item"].s,
                    "eligible" to (reason == null), "reason" to reason)
            },
            "spritePath" to spriteUrl(host, v.slug, m.shiny),
        )
    }

    private fun boxJson(b: VBox) = o("id" to b.id, "name" to b.name, "position" to b.position, "slotsPerBox" to 30, "reservedSlots" to b.reserved)

    fun workspace(w: World, a: Account, host: String) = o(
        "pendingBatch" to a.batch?.let { o("id" to it.id, "kind" to it.kind, "description" to if (it.kind == "EDIT") "${it.count} staged My PC change(s)" else "Restore a My PC checkpoint",
            "restoreCheckpointId" to if (it.kind == "EDIT") null else "checkpoint-${it.id}", "createdAt" to it.createdAt) },
        "games" to a.games.map { g ->
            o(
                "id" to g.id, "displayName" to g.displayName, "gameCode" to g.gameCode, "generation" to g.gen, "lastSyncedAt" to g.lastSyncedAt,
                "ready" to (g.head != null), "pending" to g.pending, "snapshotHash" to g.snapshot,
                "unavailableReason" to if (g.head == null) "Run Sync All to upload ${g.displayName} first." else null,
                "boxCount" to g.boxCount, "slotsPerBox" to g.slots,
                "pokemon" to g.boxes.map { (k, m) -> monJson(w, m, k / 1000, k % 1000, host, g.gen) },
                "blockedSlots" to if (g.head == null) emptyList() else w.data.seed["blocked"].arr.filter { it["slot"].i!! < g.slots }
                    .map { o("box" to it["box"], "slot" to it["slot"], "reason" to it["reason"], "movableWithinSave" to false) },
            )
        },
        "vault" to a.vault.map { e ->
            o("id" to e.id, "state" to e.state, "depositedAt" to e.depositedAt, "recoveryRequired" to false, "boxId" to e.boxId, "slot" to e.slot,
                "pokemon" to monJson(w, e.mon, a.vaultBoxes.first { it.id == e.boxId }.position, e.slot, host))
        },
        "vaultBoxes" to a.vaultBoxes.sortedBy { it.position }.map(::boxJson),
    )

    private fun slot(w: World, a: Account, s: JsonElement?): Pair<Game, Int> {
        val g = a.game(s["gameId"].s.orEmpty())
        if (g.head == null) fail(409, "${g.displayName} has not been synced yet. Run Sync All first.", "GAME_NOT_READY", STAGE, g.id)
        if (s["expectedHash"].s != g.snapshot) fail(409, "${g.displayName} changed since My PC loaded. Refresh and try again.", "SNAPSHOT_STALE", STAGE, g.id)
        val box = s["box"].i ?: -1
        val slot = s["slot"].i ?: -1
        if (box !in 0 until g.boxCount || slot !in 0 until g.slots) fail(400, "That slot is outside ${g.displayName}'s boxes.", "SLOT_INVALID", STAGE, g.id)
        w.blockedReason(box, slot)?.let { fail(409, it, "SLOT_BLOCKED", STAGE, g.id) }
        return g to box * 1000 + slot
    }

    private fun monAt(g: Game, k: Int, eggOk: Boolean = false): Mon {
        val m = g.boxes[k] ?: fail(409, "That slot of ${g.displayName} is empty.", "SLOT_EMPTY", STAGE, g.id)
        if (m.isEgg && !eggOk) fail(409, "Eggs stay in their save until they hatch.", "EGG_NOT_MOVABLE", STAGE, g.id)
        return m
    }

    private fun empty(g: Game, k: Int) { if (k in g.boxes) fail(409, "That slot of ${g.displayName} is taken.", "SLOT_OCCUPIED", STAGE, g.id) }

    private fun fits(w: World, m: Mon, g: Game) {
        val v = w.data.variantOf(m)
        if (v.gen > g.gen) fail(409, "${v.sp.name} cannot be placed in a Generation ${g.gen} game.", "POKEMON_INCOMPATIBLE", STAGE, g.id)
    }

    private fun entry(a: Account, id: JsonElement?) = a.vault.firstOrNull { it.id == id.s } ?: fail(404, "That Pokémon is not in My PC.", "VAULT_POKEMON_NOT_FOUND", STAGE)

    private fun freeVault(a: Account, taken: Set<Pair<String, Int>> = emptySet()) = a.vaultBoxes.sortedBy { it.position }
        .flatMap { b -> (0 until 30).filter { it !in b.reserved }.map { b.id to it } }
        .firstOrNull { p -> p !in taken && a.vault.none { it.boxId == p.first && it.slot == p.second } }
        ?: fail(409, "My PC is full. Create a box first.", "VAULT_FULL", STAGE)

    private fun vaultSlot(a: Account, d: JsonElement?, stage: String = STAGE): Pair<String, Int> {
        if (d == null || d is JsonNull) return freeVault(a)
        val box = a.vaultBoxes.firstOrNull { it.id == d["boxId"].s } ?: fail(404, "That My PC box does not exist.", "VAULT_BOX_NOT_FOUND", stage)
        val slot = d["slot"].i ?: -1
        if (slot !in 0 until 30 || slot in box.reserved) fail(409, "That My PC slot cannot be used.", "VAULT_SLOT_INVALID", stage)
        return box.id to slot
    }

    /** Opens or extends the one EDIT batch, checkpointing the state before its first change. */
    fun stage(w: World, a: Account) {
        if (a.batch?.kind == "CHECKPOINT_RESTORE") fail(409, "A checkpoint restore waits for Sync All. Cancel it first.", "RESTORE_BATCH_PENDING", STAGE)
        val b = a.batch ?: Batch(w.newId("batch"), "EDIT", now(), a.games.associate { it.id to GameSnap(it.boxes.toMap(), it.pending, it.staged.toList()) }, a.vault.toList())
        b.count++
        a.batch = b
    }

    private fun staged(a: Account, message: String) = o("pendingBatchId" to a.batch!!.id, "message" to "$message Run Sync All to apply it.")

    private fun name(w: World, m: Mon) = m.nickname.ifEmpty { w.data.species(m.species).name }

    private fun release(w: World, a: Account, s: JsonElement?): () -> Unit = when (s["kind"].s) {
        "VAULT" -> entry(a, s["vaultPokemonId"]).let { e -> { a.vault.remove(e) } }
        else -> slot(w, a, s).let { (g, k) -> monAt(g, k); { g.boxes.remove(k); g.touch(w) } }
    }

    fun post(w: World, a: Account, body: JsonObject, host: String): JsonElement {
        val src = body["source"]
        return when (body["action"].s) {
            "DEPOSIT" -> {
                val (g, k) = slot(w, a, src)
                val m = monAt(g, k)
                val (b, s) = vaultSlot(a, body["destination"])
                if (a.vault.any { it.boxId == b && it.slot == s }) fail(409, "That My PC slot is taken.", "VAULT_SLOT_OCCUPIED", STAGE)
                stage(w, a); g.boxes.remove(k); g.touch(w)
                a.vault += VEntry(w.newId("vp"), "PENDING_DEPOSIT", b, s, m, now())
                staged(a, "${name(w, m)} will move to My PC.")
            }
            "WITHDRAW" -> {
                val e = entry(a, body["vaultPokemonId"])
                val (g, k) = slot(w, a, body["destination"])
                empty(g, k); fits(w, e.mon, g)
                stage(w, a); a.vault.remove(e); g.boxes[k] = e.mon; g.touch(w)
                staged(a, "${name(w, e.mon)} will move to ${g.displayName}.")
            }
            "MOVE", "TRANSFER" -> {
                val (g, k) = slot(w, a, src)
                val (g2, k2) = slot(w, a, body["destination"])
                val m = monAt(g, k)
                if ((g === g2) != (body["action"].s == "MOVE") || (g === g2 && k == k2)) fail(400, "Those slots cannot be used for this move.", "PC_ACTION_INVALID", STAGE)
                if (g !== g2) { empty(g2, k2); fits(w, m, g2) }
                stage(w, a)
                val other = g2.boxes[k2]
                g.boxes.remove(k); g2.boxes[k2] = m; if (other != null) g.boxes[k] = other
                g.touch(w); g2.touch(w)
                staged(a, "${name(w, m)} will move to ${g2.displayName}, Box ${k2 / 1000 + 1}.")
            }
            "RELEASE" -> {
                if (body["acknowledgeRelease"].b == false) fail(400, "Releasing a Pokémon requires explicit acknowledgement.", "PC_ACTION_INVALID", STAGE)
                val apply = release(w, a, src)
                stage(w, a); apply()
                staged(a, "The Pokémon will be released.")
            }
            "BULK_DEPOSIT", "BULK_RELEASE" -> {
                val sources = body["sources"].arr
                if (sources.size !in 1..60 || sources.distinct().size != sources.size) fail(400, "Choose between one and 60 Pokémon.", "PC_ACTION_INVALID", STAGE)
                val applies = if (body["action"].s == "BULK_RELEASE") sources.map { release(w, a, it) } else {
                    val taken = mutableSetOf<Pair<String, Int>>()
                    sources.map { s ->
                        val (g, k) = slot(w, a, s)
                        val m = monAt(g, k)
                        val (b, sl) = freeVault(a, taken).also(taken::add)
                        val apply: () -> Unit = { g.boxes.remove(k); g.touch(w); a.vault += VEntry(w.newId("vp"), "PENDING_DEPOSIT", b, sl, m, now()) }
                        apply
                    }
                }
                stage(w, a); applies.forEach { it() }
                staged(a, "${sources.size} Pokémon staged.")
            }
            "CHECK_RELEARN" -> {
                val (g, k) = slot(w, a, src)
                val m = monAt(g, k)
                o("pokemon" to monJson(w, m, k / 1000, k % 1000, host, g.gen), "currentMoveIds" to m.moves, "snapshotHash" to g.snapshot,
                    "moves" to relearnable(w, m).map { id -> w.data.move(id).let { (n, t, pp) -> o("moveId" to id, "name" to n, "type" to t, "pp" to pp, "currentlyKnown" to (id in m.moves)) } })
            }
            "RELEARN" -> {
                val (g, k) = slot(w, a, src)
                val m = monAt(g, k)
                val ids = body["moveIds"].ints
                if (ids.size !in 1..4 || ids.distinct().size != ids.size) fail(400, "Choose between one and four remembered moves.", "PC_ACTION_INVALID", STAGE)
                if (!relearnable(w, m).containsAll(ids)) fail(400, "${name(w, m)} cannot remember one of those moves.", "MOVE_NOT_RELEARNABLE", STAGE)
                stage(w, a); g.boxes[k] = m.copy(moves = ids); g.touch(w)
                staged(a, "${name(w, m)} will remember its moves.")
            }
            "CHECK" -> {
                if (body["evolveTrade"].b == false) fail(400, "An evolution preview must request trade evolution.", "PC_ACTION_INVALID", STAGE)
                val (g, k) = slot(w, a, src)
                val m = monAt(g, k, eggOk = true)
                val all = trades(w, m, g.gen)
                val ok = all.firstOrNull { it.third == null }
                o("compatibility" to listOf(o(
                    "gameId" to g.id, "compatible" to (ok != null), "convertible" to false,
                    "reason" to if (ok != null) null else all.firstOrNull()?.third ?: "${name(w, m)} has no trade evolution.",
                    "pokemon" to ok?.let { monJson(w, evolved(m, it.first), k / 1000, k % 1000, host, g.gen) },
                    "evolutionMoves" to (ok?.first?.raw?.get("learn").ints.filter { it !in m.moves })
                        .map { id -> w.data.move(id).let { (n, t, pp) -> o("moveId" to id, "name" to n, "type" to t, "pp" to pp) } },
                )))
            }
            "EVOLVE" -> {
                val (g, k) = slot(w, a, src)
                val m = monAt(g, k)
                val (t, _, _) = trades(w, m, g.gen).let { all -> all.firstOrNull { it.third == null } ?: fail(409, all.firstOrNull()?.third ?: "${name(w, m)} has no trade evolution.", "EVOLUTION_UNAVAILABLE", STAGE) }
                val moves = m.moves.toMutableList()
                val learning = body["moveLearning"].arr
                if (learning.size > 4) fail(400, "At most four evolution moves can be reviewed.", "PC_ACTION_INVALID", STAGE)
                for (l in learning) {
                    val id = l["moveId"].i ?: 0
                    if (id !in t.raw["learn"].ints || id in moves) fail(400, "${t.name} cannot learn that move on evolving.", "MOVE_NOT_LEARNABLE", STAGE)
                    val forget = l["forgetMoveId"].i
                    when {
                        forget != null && forget in moves -> moves[moves.indexOf(forget)] = id
                        forget == null && moves.size < 4 -> moves += id
                        else -> fail(400, "Choose a known move to forget.", "MOVE_FORGET_INVALID", STAGE)
                    }
                }
                stage(w, a); g.boxes[k] = evolved(m, t).copy(moves = moves); g.touch(w)
                staged(a, "${name(w, m)} will evolve into ${t.name}.")
            }
            "CREATE_VAULT_BOX" -> {
                val box = VBox(w.newId("vb"), boxName(body), (a.vaultBoxes.maxOfOrNull { it.position } ?: -1) + 1).also(a.vaultBoxes::add)
                o("message" to "Created ${box.name}.", "box" to boxJson(box))
            }
            "RENAME_VAULT_BOX" -> {
                val old = vaultBox(a, body["boxId"])
                val box = old.copy(name = boxName(body))
                a.vaultBoxes[a.vaultBoxes.indexOf(old)] = box
                o("message" to "Renamed ${old.name} to ${box.name}.", "box" to boxJson(box))
            }
            "DELETE_VAULT_BOX" -> {
                val box = vaultBox(a, body["boxId"])
                when {
                    a.vaultBoxes.size < 2 -> fail(409, "My PC needs at least one box.", "VAULT_BOX_LAST", "PC_ORGANIZE")
                    box.reserved.isNotEmpty() -> fail(409, "${box.name} holds reserved slots and cannot be deleted.", "VAULT_BOX_RESERVED", "PC_ORGANIZE")
                    (a.vault + a.batch?.vault.orEmpty()).any { it.boxId == box.id } -> fail(409, "Only an empty box can be deleted. Move the Pokémon out of ${box.name} first.", "VAULT_BOX_NOT_EMPTY", "PC_ORGANIZE")
                }
                a.vaultBoxes.remove(box)
                o("message" to "Deleted ${box.name}.", "box" to boxJson(box))
            }
            "MOVE_VAULT" -> {
                val e = entry(a, body["vaultPokemonId"])
                val (b, s) = vaultSlot(a, body["destination"], "PC_ORGANIZE")
                val other = a.vault.firstOrNull { it.boxId == b && it.slot == s && it !== e }
                a.vault[a.vault.indexOf(e)] = e.copy(boxId = b, slot = s)
                if (other != null) a.vault[a.vault.indexOf(other)] = other.copy(boxId = e.boxId, slot = e.slot)
                // Applied at once: a later cancel of the staged batch keeps these places.
                a.batch?.let { b -> b.vault = b.vault.map { v -> a.vault.firstOrNull { it.id == v.id }?.let { v.copy(boxId = it.boxId, slot = it.slot) } ?: v } }
                o("message" to "Moved ${name(w, e.mon)}.", "box" to boxJson(a.vaultBoxes.first { it.id == b }))
            }
            else -> fail(400, "Unknown My PC action.", "PC_ACTION_INVALID", STAGE)
        }
    }

    private fun relearnable(w: World, m: Mon) = (w.data.learnset(w.data.species(m.species)) + m.moves).distinct()

    private fun evolved(m: Mon, t: Species) = m.copy(species = t.n, form = 0, heldItem = if (t.raw["trade"].i == m.heldItem) 0 else m.heldItem,
        gender = if (t.female || m.gender != "GENDERLESS") m.gender else "GENDERLESS")

    private fun vaultBox(a: Account, id: JsonElement?) = a.vaultBoxes.firstOrNull { it.id == id.s } ?: fail(404, "That My PC box does not exist.", "VAULT_BOX_NOT_FOUND", "PC_ORGANIZE")

    private fun boxName(body: JsonObject): String {
        val n = body["name"].s?.trim().orEmpty()
        if (n.codePointCount(0, n.length) !in 1..40) fail(400, "A box name needs 1 to 40 characters.", "VAULT_BOX_NAME_INVALID", "PC_ORGANIZE")
        return n
    }

    fun cancel(w: World, a: Account, batchId: String?): JsonElement {
        val b = a.batch ?: fail(404, "There are no staged My PC changes.", "NO_PENDING_BATCH", "PC_CANCEL")
        if (batchId != null && batchId != b.id) fail(409, "The staged changes changed. Refresh My PC and try again.", "BATCH_MISMATCH", "PC_CANCEL")
        a.games.forEach { g ->
            b.games[g.id]?.let { snap -> g.boxes = snap.boxes.toMutableMap(); g.pending = snap.pending; g.staged = snap.staged.toMutableList(); g.touch(w, pending = false) }
        }
        a.vault = b.vault.toMutableList()
        a.batch = null
        return o("status" to "CANCELLED")
    }
}
