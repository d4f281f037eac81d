/* The stand-in's National Dex, Pokémon detail, guides and events (see StandIn.kt), from the seed data and the account's PC state. */
package stub

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

object Catalog {
    private fun owned(w: World, a: Account) = a.allMons().filter { !it.second.isEgg }.groupBy { w.data.variantOf(it.second).slug }

    private fun variantJson(v: Variant, host: String) = o(
        "id" to v.id, "slug" to v.slug, "displayName" to v.sp.name + (v.formName?.let { " ($it)" } ?: ""), "formName" to v.formName,
        "formIndex" to v.formIndex, "gender" to v.gender, "introducedGeneration" to v.gen, "displayOrder" to v.order, "spritePath" to Pc.spriteUrl(host, v.slug),
        "types" to v.types, "temporary" to false,
    )

    fun dex(w: World, a: Account, host: String): JsonElement {
        val owned = owned(w, a)
        return o(
            "speciesCount" to w.data.species.size,
            "ownedSpeciesCount" to a.allMons().filter { !it.second.isEgg }.map { it.second.species }.distinct().size,
            "trackFemaleVariants" to true, "ownershipMetadataReady" to true,
            "variants" to w.data.variants.map { v ->
                val mons = owned[v.slug].orEmpty()
                JsonObject(variantJson(v, host) + mapOf(
                    "species" to o("id" to v.sp.n, "nationalDexNumber" to v.sp.n, "name" to v.sp.name, "generation" to v.sp.gen),
                    "owned" to j(mons.isNotEmpty()), "ownedCount" to j(mons.size), "shinyCount" to j(mons.count { it.second.shiny }),
                ))
            },
        )
    }

    private fun guides(w: World) = w.data.seed["guides"].arr.map { it.jsonObject }

    fun detail(w: World, a: Account, slug: String, host: String): JsonElement {
        val v = w.data.variants.firstOrNull { it.slug == slug } ?: fail(404, "No Pokémon matches $slug.", "POKEMON_NOT_FOUND", "POKEMON_DETAIL_LOAD")
        val sp = v.sp
        val mons = owned(w, a)[slug].orEmpty()
        var root = sp
        while (root.from != null) root = w.data.species(root.from!!)
        val chain = mutableListOf(root)
        while (true) chain += w.data.species.filter { it.from in chain.map { c -> c.n } && it !in chain }.ifEmpty { null } ?: break
        fun speciesJson(s: Species) = o(
            "id" to s.n, "nationalDexNumber" to s.n, "slug" to s.slug, "name" to s.name, "generation" to s.gen,
            "genderRate" to if (s.female) 4 else -1, "genus" to "${s.types.first().replaceFirstChar(Char::uppercase)} Pokémon",
            "variants" to w.data.variants.filter { it.sp === s }.map { variantJson(it, host) },
        )
        val availability = guides(w).mapNotNull { g ->
            val locations = g["locations"].arr.flatMap { l -> l["encounters"].arr.filter { it["nationalDexNumber"].i == sp.n }.map { l to it } }
            if (locations.isEmpty()) return@mapNotNull null
            o(
                "id" to g["id"], "name" to g["name"], "shortName" to g["gameCode"], "generation" to g["generation"], "platform" to g["platform"],
                "method" to locations.first().second["methods"].strs.firstOrNull().orEmpty(), "locationDataAvailable" to true,
                "locations" to locations.map { (l, e) ->
                    o("id" to l["id"], "name" to l["name"], "category" to l["category"], "areas" to e["areas"].arr, "methods" to e["methods"].arr,
                        "conditions" to e["conditions"].arr, "minLevel" to e["minLevel"], "maxLevel" to e["maxLevel"])
                },
            )
        }
        val region = listOf("Kanto", "Johto", "Hoenn", "Sinnoh", "Unova", "Kalos", "Alola")[v.gen - 1]
        return o(
            "id" to v.id, "slug" to v.slug, "displayName" to variantJson(v, host)["displayName"], "formName" to v.formName, "gender" to v.gender,
            "introducedGeneration" to v.gen, "spritePath" to Pc.spriteUrl(host, v.slug), "types" to v.types, "abilities" to sp.raw["a"],
            "heightM" to sp.raw["h"].d, "weightKg" to sp.raw["w"].d, "baseStats" to sp.raw["s"], "species" to speciesJson(sp),
            "evolutionChain" to o(
                "species" to chain.map(::speciesJson),
                "relationships" to chain.filter { it.from != null }.map { s ->
                    val method = when {
                        s.raw["lv"] != null -> o("trigger" to "level-up", "minimumLevel" to s.raw["lv"])
                        s.raw["trade"] != null -> o("trigger" to "trade", "heldItem" to s.raw["item"])
                        s.raw["stone"] != null -> o("trigger" to "use-item", "triggerItem" to s.raw["stone"])
                        else -> o("trigger" to "level-up", "minimumHappiness" to 160, "description" to s.raw["happy"])
                    }
                    o("relationshipKey" to "${s.from}-${s.n}", "fromSpecies" to s.from, "toSpecies" to s.n, "introducedGeneration" to s.gen, "methods" to listOf(method))
                },
            ),
            "gameAvailability" to availability, "region" to region,
            "genderRatio" to if (sp.female) "50% male, 50% female" else "Unknown",
            "referenceLinks" to listOf(o("name" to "RenvaRo Pokédex", "description" to "${sp.name} in the RenvaRo catalog.", "href" to "https://$host/dex/${v.slug}")),
            "owned" to mons.isNotEmpty(), "ownedCount" to mons.size, "shinyCount" to mons.count { it.second.shiny }, "ownershipMetadataReady" to true,
            "inVault" to mons.any { it.first == null },
            "games" to mons.mapNotNull { it.first }.distinct().map { o("id" to it.id, "displayName" to it.displayName, "gameCode" to it.gameCode) },
            "lastConfirmedAt" to if (mons.isEmpty()) null else now(),
        )
    }

    fun guide(w: World, a: Account, gameId: String?, host: String): JsonElement {
        val all = guides(w)
        val codes = a.games.map { it.gameCode }.distinct()
        val g = if (gameId == null) all.firstOrNull { it["gameCode"].s in codes } ?: all.first()
        else all.firstOrNull { it["id"].s == gameId } ?: fail(404, "There is no guide for $gameId.", "GUIDE_NOT_FOUND", "GUIDE_LOAD")
        val locations = g["locations"].arr.map { l -> JsonObject(l.jsonObject + ("areaCount" to j(l["areas"].arr.size))) }
        val numbers = locations.flatMap { l -> l["encounters"].arr.mapNotNull { it["nationalDexNumber"].i } }.distinct().sorted()
        return o(
            "games" to all.map { JsonObject(it - "locations") },
            "game" to JsonObject(g + ("locations" to j(locations))),
            "caughtNumbers" to a.allMons().filter { !it.second.isEgg }.map { it.second.species }.distinct().sorted(),
            "linkedGameCodes" to codes,
            "species" to numbers.map { n -> w.data.species(n).let { s -> o("nationalDexNumber" to n, "name" to s.name, "slug" to s.slug, "spritePath" to Pc.spriteUrl(host, s.slug), "types" to s.types) } },
        )
    }
}

object Events {
    private fun seedEvents(w: World, g: Game) = w.data.seed["events"][g.gen.toString()].arr.map { it.jsonObject }

    private fun readyGame(a: Account, id: String?): Game {
        val g = a.game(id.orEmpty())
        if (g.head == null) fail(409, "Run Sync All for ${g.displayName} first to see its events.", "GAME_NOT_READY", "EVENTS", g.id)
        return g
    }

    /** Changes when the game's event list changes (an event staged or restored), not with every My PC change. */
    private fun version(g: Game) = "catalog-${g.id}-${g.staged.size}"

    private fun eventJson(w: World, a: Account, g: Game, e: JsonObject, host: String): JsonObject {
        val sp = e["species"].i?.let(w.data::species)
        val direct = e["deliveryMethod"].s == "DIRECT_POKEMON"
        val reason = when {
            e["id"].s in g.staged -> "Already sent to ${g.displayName}."
            a.batch?.kind == "CHECKPOINT_RESTORE" -> "A checkpoint restore waits for Sync All."
            direct && g.firstFree(w.blocked) == null -> "No empty Box slot for this Pokémon."
            else -> null
        }
        val slug = sp?.let { w.data.variants.first { v -> v.sp === it }.slug }
        return JsonObject(e + mapOf(
            "generation" to j(g.gen), "speciesName" to j(sp?.name), "variantSlug" to j(slug.orEmpty()),
            "spritePath" to j(slug?.let { Pc.spriteUrl(host, it, e["shiny"].b == true) }.orEmpty()),
            "requiresDirectConfirmation" to j(direct), "canStage" to j(reason == null), "blockedReason" to j(reason),
        ))
    }

    fun catalog(w: World, a: Account, gameId: String, host: String): JsonElement {
        val g = readyGame(a, gameId)
        val free = g.firstFree(w.blocked)
        return o(
            "game" to o("id" to g.id, "displayName" to g.displayName, "gameCode" to g.gameCode, "generation" to g.gen, "pending" to g.pending),
            "snapshotHash" to g.snapshot, "catalogVersion" to version(g), "destinationBox" to free?.div(1000), "destinationSlot" to free?.rem(1000),
            "events" to seedEvents(w, g).map { eventJson(w, a, g, it, host) },
        )
    }

    fun stage(w: World, a: Account, body: JsonObject, host: String): JsonElement {
        val g = readyGame(a, body["gameId"].s)
        if (body["expectedCatalogVersion"].s != version(g)) fail(409, "The event catalog changed. Refresh it and try again.", "EVENT_CATALOG_STALE", "EVENTS", g.id)
        if (body["expectedHash"].s != g.snapshot) fail(409, "${g.displayName} changed since its events loaded. Refresh and try again.", "SNAPSHOT_STALE", "EVENTS", g.id)
        val e = seedEvents(w, g).firstOrNull { it["id"].s == body["eventId"].s } ?: fail(404, "That event is not offered for ${g.displayName}.", "EVENT_NOT_FOUND", "EVENTS", g.id)
        val ev = eventJson(w, a, g, e, host)
        if (ev["canStage"].b != true) fail(409, ev["blockedReason"].s!!, "EVENT_NOT_STAGEABLE", "EVENTS", g.id)
        val method = e["deliveryMethod"].s
        if (method == "DIRECT_POKEMON" && body["confirmDirectGeneration"].b != true) {
            fail(409, "Confirm the direct generation of this Pokémon first.", "DIRECT_CONFIRMATION_REQUIRED", "EVENTS", g.id)
        }
        Pc.stage(w, a)
        val k = if (method == "DIRECT_POKEMON") g.firstFree(w.blocked)!! else null
        val mon = k?.let {
            val sp = w.data.species(e["species"].i!!)
            Mon(w.newId("m"), sp.n, e["form"].i ?: 0, e["level"].i ?: 5, if (sp.female) "MALE" else "GENDERLESS", e["shiny"].b == true, w.data.learnset(sp).take(3))
                .also { m -> g.boxes[it] = m }
        }
        g.staged += e["id"].s!!
        g.touch(w)
        val same = g.staged.count { id -> seedEvents(w, g).any { it["id"].s == id && it["deliveryMethod"].s == method } } - 1
        val next = g.firstFree(w.blocked)
        return o(
            "pendingBatchId" to a.batch!!.id, "message" to "${e["distribution"].s} is staged for ${g.displayName}. Run Sync All to deliver it.",
            "snapshotHash" to g.snapshot, "catalogVersion" to body["expectedCatalogVersion"], "distributionTitle" to e["distribution"], "deliveryMethod" to method,
            "rewardKind" to e["rewardKind"], "claimInstructions" to e["claimInstructions"],
            "giftSlot" to if (method == "IN_GAME_GIFT") same else null, "wonderCardSlot" to if (method == "WONDER_CARD") same else null,
            "box" to k?.div(1000), "slot" to k?.rem(1000), "nextDestinationBox" to next?.div(1000), "nextDestinationSlot" to next?.rem(1000),
            "pokemon" to mon?.let { Pc.monJson(w, it, k / 1000, k % 1000, host, g.gen) },
        )
    }
}
