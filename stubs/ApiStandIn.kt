// Stand-in for the app's HTTP API, for tests and local runs: an in-memory server on the JDK's HttpServer that answers, under /api/v1, the calls LansavanRepository makes (seed data: stubs/seed.json).
package ir.lansavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

internal typealias M = MutableMap<String, Any?>

/** An error answer: the status and the {code, message} body that ApiClient turns into ApiException. */
internal class Http(val status: Int, val code: String, message: String = code) : RuntimeException(message)

/** Bytes served as they are (uploaded files and the APK). */
internal class Raw(val type: String, val bytes: ByteArray)

/** One signed-in device: its access token (valid until [until]) and its refresh token. */
internal class Sess(val userId: String, var access: String, var refresh: String, var until: Long)

internal const val MIN = 60_000L
internal const val DAY = 86_400_000L
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

internal fun m(vararg p: Pair<String, Any?>): M = linkedMapOf(*p)
internal fun now() = System.currentTimeMillis()
internal fun iso(t: Long?) = t?.let { ISO.format(Instant.ofEpochMilli(it)) }

internal fun fromJson(e: JsonElement?): Any? = when (e) {
    null, JsonNull -> null
    is JsonObject -> e.mapValuesTo(linkedMapOf<String, Any?>()) { fromJson(it.value) }
    is JsonArray -> e.map { fromJson(it) }
    is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

internal fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
    is Iterable<*> -> JsonArray(v.map { toJson(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun Map<String, Any?>.s(k: String) = this[k]?.toString()?.takeIf { it.isNotBlank() }
internal fun Map<String, Any?>.l(k: String) = when (val v = this[k]) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null }
internal fun Map<String, Any?>.d(k: String) = when (val v = this[k]) { is Number -> v.toDouble(); is String -> v.toDoubleOrNull(); else -> null }
internal fun Map<String, Any?>.b(k: String) = this[k] as? Boolean ?: (this[k] as? String)?.toBooleanStrictOrNull()
@Suppress("UNCHECKED_CAST") internal fun Map<String, Any?>.o(k: String) = this[k] as? M
@Suppress("UNCHECKED_CAST") internal fun Map<String, Any?>.a(k: String) = this[k] as? List<Any?> ?: emptyList()

/** The one form "+989xxxxxxxxx" of an Iranian mobile number, whatever form it was written in. */
internal fun phoneKey(raw: String?): String? {
    var d = raw.orEmpty().map { c -> if (c in '۰'..'۹') '0' + (c - '۰') else c }.filter { it.isDigit() }.joinToString("")
    if (d.startsWith("0098")) d = d.drop(4) else if (d.startsWith("98") && d.length >= 12) d = d.drop(2)
    d = d.removePrefix("0")
    return if (d.length == 10 && d.startsWith("9")) "+98$d" else null
}

internal fun median(xs: List<Long>): Long? = xs.sorted().let { if (it.isEmpty()) null else if (it.size % 2 == 1) it[it.size / 2] else (it[it.size / 2 - 1] + it[it.size / 2]) / 2 }

internal fun km(a: M?, b: M?): Double? {
    val (la1, lo1, la2, lo2) = listOf(a?.d("lat"), a?.d("lng"), b?.d("lat"), b?.d("lng")).map { Math.toRadians(it ?: return null) }
    val h = sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2)
    return Math.round(2 * 6371.0 * asin(sqrt(h)) * 10) / 10.0
}

class ApiStandIn(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    private val rnd = SecureRandom()
    private var seq = 1000
    private fun newId(p: String) = "$p${++seq}"
    private fun token() = ByteArray(24).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    /** Base of the URLs handed out for files: the address the current request came to. */
    private var host = baseUrl

    private class Route(val method: String, val rx: Regex, val public: Boolean, val h: Any)
    private val routes = mutableListOf<Route>()
    /** Adds an endpoint, "METHOD /path" with * for one path segment; only [public] ones answer without a bearer token. */
    private fun on(spec: String, public: Boolean = false, h: Req.() -> Any?) {
        val (method, path) = spec.split(' ')
        routes += Route(method, Regex(path.replace("*", "([^/]+)")), public, h)
    }

    // ── In-memory data ─────────────────────────────────────────────────────
    private val caps: M
    private val release: M
    private val cities = linkedMapOf<String, M>()
    private val brands = linkedMapOf<String, M>()
    private val models = linkedMapOf<String, M>()
    private val variants = linkedMapOf<String, Pair<M, M>>() // variant id -> (model, variant)
    private val users = linkedMapOf<String, M>()
    private val shops = linkedMapOf<String, M>()
    private val items = linkedMapOf<String, M>()
    private val files = hashMapOf<String, Raw>()
    private val sessions = mutableListOf<Sess>()
    private val challenges = hashMapOf<String, M>()
    private val lastOtp = hashMapOf<String, String>()
    private val phoneChanges = hashMapOf<String, M>()
    private val convs = linkedMapOf<String, M>()
    private val msgs = mutableListOf<M>()
    private val txs = linkedMapOf<String, M>()
    private val holds = mutableListOf<M>()
    private val notes = mutableListOf<M>()
    private val buyReqs = linkedMapOf<String, M>()
    private val tickets = mutableListOf<M>()
    private val lastSeen = hashMapOf<String, Long>()

    init {
        @Suppress("UNCHECKED_CAST")
        val seed = fromJson(Json.parseToJsonElement(File("stubs/seed.json").readText())) as M
        fun list(k: String) = seed.a(k).filterIsInstance<MutableMap<String, Any?>>()
        fun ago(r: M) = now() - (r.l("daysAgo") ?: 0) * DAY
        caps = seed.o("capabilities") ?: m()
        release = seed.o("release") ?: m()
        list("cities").forEach { cities[it.s("id")!!] = it }
        list("brands").forEach { brands[it.s("id")!!] = it }
        list("models").forEach { mo -> val vs = mo.a("variants"); addModel(mo); vs.forEach { @Suppress("UNCHECKED_CAST") addVariant(mo, it as M) } }
        list("users").forEach { users[it.s("id")!!] = it.apply { put("createdAt", now() - 400 * DAY); put("prefs", m()) } }
        list("shops").forEach { s -> shops[s.s("id")!!] = s.apply { put("createdAt", ago(s)); put("branches", mutableListOf(m("id" to newId("br"), "name" to s["name"], "isDefault" to true))) } }
        list("inventory").forEach { i ->
            val t = ago(i) - 3_600_000
            items[i.s("id")!!] = i.apply { putIfAbsent("status", "active"); putIfAbsent("wholesaleVisibility", "all_verified"); put("version", 1); put("createdAt", t); put("updatedAt", t); put("lastVerifiedAt", t) }
        }
        list("deals").forEach { d ->
            val t = ago(d); val item = items[d.s("itemId")]!!
            txs[newId("t")] = m("id" to "t$seq", "reference" to "D-$seq", "status" to "completed", "itemId" to item["id"], "buyerId" to d["buyerId"],
                "buyerShopId" to shops.values.find { it["ownerId"] == d["buyerId"] }?.get("id"), "sellerShopId" to item["shopId"], "quantity" to d["quantity"],
                "unitPrice" to d["unitPrice"], "createdAt" to t - 3_600_000, "updatedAt" to t, "acceptedAt" to t - 1_800_000, "completedAt" to t,
                "history" to mutableListOf(m("status" to "pending", "at" to t - 3_600_000), m("status" to "accepted", "at" to t - 1_800_000), m("status" to "completed", "at" to t)))
        }
        list("buyRequests").forEach { r -> buyReqs[newId("br")] = r.apply { put("id", "br$seq"); put("isPublic", true); put("createdAt", now()); put("expiresAt", now() + 3 * DAY) } }
        // The release's APK: a small zip that this stand-in builds and serves like any uploaded file.
        val apk = ByteArrayOutputStream().also { bos ->
            ZipOutputStream(bos).use { z -> z.putNextEntry(ZipEntry("META-INF/MANIFEST.MF")); z.write("Manifest-Version: 1.0\nVersion-Code: ${release["versionCode"]}\n".toByteArray()); z.closeEntry() }
        }.toByteArray()
        files["apk${release["versionCode"]}"] = Raw("application/vnd.android.package-archive", apk)
        routes()
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/api/v1") { handle(it) }
        server.start()
    }

    /** The last OTP code issued for [phone], in any form the app writes it. */
    fun otpFor(phone: String): String? = synchronized(this) { lastOtp[phoneKey(phone) ?: phone] }

    /** Every current access token answers 401 from now on, so the app's refresh-and-retry runs. */
    fun expireAccessTokens() = synchronized(this) { sessions.forEach { it.until = 0 } }

    fun stop() = server.stop(0)

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val api = ApiStandIn(args.getOrNull(0)?.toIntOrNull() ?: 8080)
            println(api.baseUrl)
            Thread.sleep(Long.MAX_VALUE)
        }
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────

    private inner class Req(val x: HttpExchange, val p: List<String>, val q: Map<String, String>, val body: M, val raw: ByteArray) {
        fun h(n: String): String? = x.requestHeaders.getFirst(n)
        val sess: Sess by lazy {
            val t = h("Authorization")?.removePrefix("Bearer ")?.trim()
            val s = sessions.find { it.access == t } ?: throw Http(401, "UNAUTHORIZED", "Sign-in required")
            if (s.until < now()) throw Http(401, "TOKEN_EXPIRED", "Access token expired")
            lastSeen[s.userId] = now(); s
        }
        val uid: String get() = sess.userId
        val me: M get() = users[uid] ?: throw Http(401, "UNAUTHORIZED")
        /** The shop named by x-shop-id, when the caller owns it. */
        fun myShop(): M? = h("x-shop-id")?.let { shops[it] }?.takeIf { it["ownerId"] == uid && it["closed"] != true }
        val shop: M get() = myShop() ?: throw Http(403, "SHOP_REQUIRED", "x-shop-id must name a shop you own")
        fun need(k: String) = body.s(k) ?: throw Http(400, "VALIDATION", "$k is required")
    }

    private fun handle(x: HttpExchange) {
        var status = 200
        val out: Any? = try {
            val raw = x.requestBody.readBytes()
            val path = x.requestURI.rawPath.removePrefix("/api/v1").trimEnd('/')
            val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            synchronized(this) {
                host = "http://" + (x.requestHeaders.getFirst("Host") ?: baseUrl.removePrefix("http://"))
                val (route, match) = routes.firstNotNullOfOrNull { r -> r.rx.matchEntire(path)?.takeIf { r.method == x.requestMethod }?.let { r to it } }
                    ?: throw Http(404, "NOT_FOUND", "No route ${x.requestMethod} $path")
                val json = x.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") && raw.isNotEmpty()
                @Suppress("UNCHECKED_CAST")
                val body = (if (json) fromJson(Json.parseToJsonElement(String(raw))) as? M else null) ?: m()
                val req = Req(x, match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }, q, body, raw)
                if (!route.public) req.sess
                @Suppress("UNCHECKED_CAST") (route.h as Req.() -> Any?)(req)
            }
        } catch (e: Http) {
            status = e.status; m("code" to e.code, "message" to e.message)
        } catch (e: IllegalArgumentException) {
            status = 400; m("code" to "BAD_REQUEST", "message" to (e.message ?: e.toString()))
        } catch (e: Exception) {
            status = 500; m("code" to "ERROR", "message" to e.toString())
        }
        val (type, bytes) = if (out is Raw) out.type to out.bytes else "application/json; charset=utf-8" to toJson(out).toString().toByteArray()
        x.responseHeaders.set("Content-Type", type)
        x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        x.responseBody.use { it.write(bytes) }
    }

    private fun Req.page(all: List<Any?>, def: Int = 20): M {
        val size = (q["pageSize"]?.toIntOrNull() ?: def).coerceIn(1, 200)
        val pg = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return m("items" to all.drop((pg - 1) * size).take(size), "page" to pg, "pageSize" to size, "total" to all.size, "totalPages" to max(1, (all.size + size - 1) / size))
    }

    private fun notFound(what: String): Nothing = throw Http(404, "NOT_FOUND", "$what not found")
    private fun fileUrl(id: String) = "$host/api/v1/files/$id"
    private fun words(s: String?) = s.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }

    // ── Catalog ───────────────────────────────────────────────────────────────

    private fun addModel(mo: M) {
        val b = brands[mo.s("brandId")]!!
        mo.putIfAbsent("fullName", "${b["name"]} ${mo["name"]}")
        mo["variants"] = mutableListOf<M>()
        models[mo.s("id")!!] = mo
    }

    private fun addVariant(mo: M, v: M) {
        v.putIfAbsent("network", mo.a("networks").firstOrNull())
        v["modelId"] = mo["id"]
        @Suppress("UNCHECKED_CAST") (mo["variants"] as MutableList<M>).removeIf { it["id"] == v["id"] }
        @Suppress("UNCHECKED_CAST") (mo["variants"] as MutableList<M>).add(v)
        variants[v.s("id")!!] = mo to v
    }

    private fun modelOut(mo: M): M {
        val b = brands[mo.s("brandId")]!!
        return m("id" to mo["id"], "slug" to mo["id"], "name" to mo["name"], "fullName" to mo["fullName"], "nameFa" to (mo["nameFa"] ?: mo["name"]), "nameEn" to mo["name"],
            "brandId" to b["id"], "brandSlug" to b["slug"], "brandName" to b["name"], "brand" to m("id" to b["id"], "slug" to b["slug"], "name" to b["name"]), "imageUrl" to mo["imageUrl"])
    }

    private fun variantOut(mo: M, v: M): M = LinkedHashMap(v).apply {
        put("variantId", v["id"]); put("productId", mo["id"]); put("brandSlug", brands[mo.s("brandId")]?.get("slug"))
        put("nameFa", "${mo["nameFa"] ?: mo["name"]} ${v["storageGb"]}GB ${v["colorNameFa"] ?: v["colorName"]}"); put("nameEn", "${mo["name"]} ${v["storageGb"]}GB ${v["colorName"]}")
    }

    private fun modelDetail(mo: M): M = modelOut(mo).apply {
        put("variants", mo.a("variants").map { @Suppress("UNCHECKED_CAST") variantOut(mo, it as M) })
        put("specs", m("networks" to mo.a("networks").ifEmpty { mo.a("variants").mapNotNull { (it as M).s("network") }.distinct() }))
    }

    private fun spec(v: M) = "${v["storageGb"]}GB ${v["colorName"]}"

    // ── Inventory views ───────────────────────────────────────────────────────

    private val itemKeys = listOf("variantId", "condition", "quantityTotal", "currency", "status", "activationStatus", "warrantyType", "warrantyMonths",
        "registrationStatus", "purchasePricePublic", "retailPricePublic", "wholesaleVisibility", "wholesalePrice", "retailPrice", "purchasePrice",
        "grade", "regionCode", "notes", "simConfig", "usedDetails")

    private fun reserved(itemId: Any?) = holds.filter { it["itemId"] == itemId && it.l("until")!! > now() }.sumOf { it.l("quantity") ?: 1 }
    private fun avail(i: M) = max(0, (i.l("quantityTotal") ?: 0) - reserved(i["id"]))
    private fun modelOf(i: M) = variants[i.s("variantId")]?.first
    private fun live(i: M) = i["status"] == "active" && shops[i.s("shopId")]?.get("closed") != true
    private fun liveItems() = items.values.filter(::live)
    /** The wholesale price others may see, else the public retail price. */
    private fun shownPrice(i: M) = i.l("wholesalePrice")?.takeIf { i["wholesaleVisibility"] != "hidden" } ?: i.l("retailPrice")?.takeIf { i.b("retailPricePublic") != false }

    private fun reputation(shopId: Any?): M {
        val mine = txs.values.filter { it["sellerShopId"] == shopId || it["buyerShopId"] == shopId }
        val done = mine.count { it["status"] == "completed" }
        val closed = done + mine.count { it["status"] == "disputed" || (it["status"] == "cancelled" && it["acceptedAt"] != null) }
        return m("successfulTransactions" to done, "trustScore" to if (closed == 0) null else Math.round(100.0 * done / closed))
    }

    private fun shopOut(s: M, from: M? = null, owner: Boolean = false): M {
        val o = users[s.s("ownerId")]
        return m("id" to s["id"], "slug" to s["slug"], "shopSlug" to s["slug"], "name" to s["name"], "displayName" to s["name"], "type" to s["type"],
            "cityId" to s["cityId"], "city" to cities[s.s("cityId")], "address" to s["address"], "description" to s["description"],
            "ownerDisplayName" to o?.get("displayName"), "publicPhone" to (s["publicPhone"] ?: s["secondaryPhone"].takeIf { s.b("secondaryPhonePublic") == true }),
            "landline" to s["landline"], "telegram" to s["telegram"], "instagram" to s["instagram"], "location" to s["location"],
            "verificationStatus" to s["verificationStatus"], "reputation" to reputation(s["id"]), "activeInventoryCount" to liveItems().count { it["shopId"] == s["id"] },
            "distanceKm" to km(from, s.o("location")), "createdAt" to iso(s.l("createdAt")), "online" to ((lastSeen[o?.s("id")] ?: 0) > now() - 2 * MIN)).apply {
            if (owner) { put("secondaryPhone", s["secondaryPhone"]); put("secondaryPhonePublic", s["secondaryPhonePublic"]); put("branchCount", s.a("branches").size) }
        }
    }

    private fun itemOut(i: M, viewer: String?, from: M? = null): M {
        val (mo, v) = variants[i.s("variantId")]!!
        val s = shops[i.s("shopId")]!!
        val own = s["ownerId"] == viewer
        val out = m(); itemKeys.forEach { out[it] = i[it] }
        if (!own) {
            if (i["wholesaleVisibility"] == "hidden") out.remove("wholesalePrice")
            if (i.b("retailPricePublic") == false) out.remove("retailPrice")
            if (i.b("purchasePricePublic") != true) out.remove("purchasePrice")
        }
        val verified = i.l("lastVerifiedAt")!!
        val age = now() - verified
        return out.apply {
            put("id", i["id"]); put("shopId", s["id"]); put("shop", shopOut(s, from)); put("city", cities[s.s("cityId")]); put("distanceKm", km(from, s.o("location")))
            put("model", modelOut(mo)); put("modelName", mo["fullName"]); put("brand", modelOut(mo)["brand"]); put("brandName", brands[mo.s("brandId")]?.get("name"))
            put("variant", variantOut(mo, v)); put("variantLabel", spec(v))
            put("pricing", m("wholesalePrice" to out["wholesalePrice"], "retailPrice" to out["retailPrice"], "purchasePrice" to out["purchasePrice"], "currency" to "IRT"))
            put("quantityReserved", reserved(i["id"])); put("quantityAvailable", avail(i)); put("isOwn", own)
            put("images", i.a("imageFileIds").map { m("fileId" to it, "id" to it, "url" to fileUrl("$it"), "thumbnailUrl" to fileUrl("$it")) })
            put("freshness", m("lastVerifiedAt" to iso(verified), "state" to if (age < DAY) "fresh" else if (age < 3 * DAY) "aging" else "stale"))
            put("version", i["version"]); put("createdAt", iso(i.l("createdAt"))); put("updatedAt", iso(i.l("updatedAt")))
        }
    }

    private fun applyItem(i: M, b: M) {
        itemKeys.forEach { if (b.containsKey(it)) i[it] = b[it] }
        if (b.containsKey("imageFileIds")) i["imageFileIds"] = b.a("imageFileIds").filter { files.containsKey("$it") }
        if (i.s("variantId") !in variants) throw Http(400, "INVALID_VARIANT", "Unknown variantId")
        if ((i.l("quantityTotal") ?: 0) < max(1, reserved(i["id"]))) throw Http(400, "INVALID_QUANTITY", "quantityTotal must cover reserved stock and be at least 1")
    }

    // ── Users, sessions, challenges ──────────────────────────────────────────────

    private fun userOut(u: M) = m("id" to u["id"], "phone" to u["phone"], "displayName" to u["displayName"], "email" to u["email"], "nationalId" to u["nationalId"],
        "locale" to u["locale"], "roles" to u["roles"], "hasPassword" to (u["password"] != null), "createdAt" to iso(u.l("createdAt")))

    private fun shopsOf(uid: Any?) = shops.values.filter { it["ownerId"] == uid && it["closed"] != true }
        .map { m("id" to it["id"], "name" to it["name"], "slug" to it["slug"], "type" to it["type"], "role" to "owner", "verificationStatus" to it["verificationStatus"], "city" to cities[it.s("cityId")]) }

    private fun meOut(u: M) = m("user" to userOut(u), "shops" to shopsOf(u["id"]))

    private fun signIn(u: M, isNew: Boolean): M {
        val s = Sess(u.s("id")!!, token(), token(), now() + 15 * MIN).also { sessions += it }
        return meOut(u).apply { put("kind", "authenticated"); put("accessToken", s.access); put("refreshToken", s.refresh); put("isNewUser", isNew) }
    }

    private fun challenge(phone: String, purpose: String): M {
        val code = "%06d".format(rnd.nextInt(1_000_000))
        val c = m("id" to newId("ch"), "phone" to phone, "code" to code, "purpose" to purpose, "until" to now() + (caps.l("otpTtlSeconds") ?: 120) * 1000)
        challenges[c.s("id")!!] = c; lastOtp[phone] = code
        println("OTP $phone: $code"); System.out.flush()
        return c
    }

    /** Checks a code against its challenge (once) and returns the phone it was sent to. */
    private fun Req.passChallenge(phone: String? = null): String {
        val c = challenges[need("challengeId")]?.takeIf { phone == null || it["phone"] == phone } ?: throw Http(400, "INVALID_CHALLENGE", "Unknown challenge")
        if (c.l("until")!! < now()) throw Http(400, "OTP_EXPIRED", "The code has expired")
        if (c["code"] != body.s("code")?.trim()) throw Http(400, "INVALID_CODE", "Wrong code")
        challenges.remove(c.s("id")); return c.s("phone")!!
    }

    private fun Req.checkPassword() {
        val cur = me["password"] ?: return
        if (body.s("currentPassword") != cur) throw Http(400, "INVALID_PASSWORD", "Current password is wrong")
    }

    private fun userByPhone(p: String?) = users.values.find { it["phone"] == p }

    // ── Chat, deals, notifications ──────────────────────────────────────────────

    private fun ownerOf(shopId: Any?) = shops[shopId?.toString()]?.s("ownerId")
    private fun partyName(userId: Any?, shopId: Any?) = shops[shopId?.toString()]?.s("name") ?: users[userId?.toString()]?.s("displayName") ?: users[userId?.toString()]?.s("phone")

    /** Adds a notification for [userId] in its own language; the push inbox hands it out while unread. */
    private fun notify(userId: String?, type: String, fa: String, en: String, body: String, data: M) {
        val u = users[userId ?: return] ?: return
        notes += m("id" to newId("n"), "userId" to userId, "type" to type, "title" to if (u["locale"] == "en") en else fa, "body" to body, "data" to data, "createdAt" to now())
    }

    private fun noteOut(n: M) = m("id" to n["id"], "type" to n["type"], "title" to n["title"], "body" to n["body"], "data" to n["data"], "createdAt" to iso(n.l("createdAt")), "readAt" to iso(n.l("readAt")))

    private fun Req.conv(id: String): M = convs[id]?.takeIf { it["buyerId"] == uid || ownerOf(it["shopId"]) == uid } ?: notFound("Conversation")
    /** "b" when [u] is the buying side of [c], "s" when it owns the shop. */
    private fun side(c: M, u: String) = if (c["buyerId"] == u) "b" else "s"

    private fun msgOut(mg: M, viewer: String): M {
        val c = convs[mg.s("convId")]!!
        val other = if (side(c, viewer) == "b") "s" else "b"
        val own = mg["side"] == side(c, viewer)
        val gone = mg["deleted"] == true
        return m("id" to mg["id"], "conversationId" to c["id"], "kind" to mg["kind"], "body" to if (gone) "" else mg["body"], "deleted" to gone, "isOwn" to own,
            "senderName" to mg["senderName"], "payload" to mg["fileId"]?.takeIf { !gone }?.let { m("fileId" to it, "url" to fileUrl("$it")) },
            "createdAt" to iso(mg.l("createdAt")), "editedAt" to iso(mg.l("editedAt")), "readByCounterpart" to (own && (c.l("read_$other") ?: 0) >= mg.l("seq")!!))
    }

    private fun unread(c: M, u: String): Int {
        val me = side(c, u)
        return msgs.count { it["convId"] == c["id"] && it["side"] != me && it["deleted"] != true && it.l("seq")!! > (c.l("read_$me") ?: 0) }
    }

    private fun Req.post(c: M, text: String, fileId: String?): M {
        if (text.isBlank() && fileId == null) throw Http(400, "VALIDATION", "body is required")
        if (fileId != null && fileId !in files) throw Http(400, "INVALID_FILE", "Unknown imageFileId")
        val sd = side(c, uid)
        val mg = m("id" to newId("m"), "seq" to seq.toLong(), "convId" to c["id"], "side" to sd, "kind" to if (fileId != null) "image" else "text", "body" to text,
            "fileId" to fileId, "senderName" to if (sd == "b") partyName(uid, c["buyerShopId"]) else partyName(uid, c["shopId"]), "createdAt" to now())
        msgs += mg
        c["read_$sd"] = seq.toLong(); c["lastAt"] = now(); c.remove("hidden_b"); c.remove("hidden_s")
        val to = if (sd == "b") ownerOf(c["shopId"]) else c.s("buyerId")
        notify(to, "message_received", "پیام جدید از ${mg["senderName"]}", "New message from ${mg["senderName"]}", text.ifBlank { "📷" }, m("conversationId" to c["id"]))
        return mg
    }

    private fun Req.tx(id: String): M = txs[id]?.takeIf { it["buyerId"] == uid || ownerOf(it["sellerShopId"]) == uid } ?: notFound("Transaction")

    private fun txOut(t: M, viewer: String): M {
        val buyer = t["buyerId"] == viewer
        val item = items[t.s("itemId")]
        val left = holds.find { it["txId"] == t["id"] }?.let { (it.l("until")!! - now()) / 1000 }?.takeIf { it > 0 }
        val seller = shops[t.s("sellerShopId")]
        return m("id" to t["id"], "reference" to t["reference"], "status" to t["status"], "role" to if (buyer) "buyer" else "seller", "quantity" to t["quantity"],
            "unitPrice" to t["unitPrice"], "totalPrice" to t.l("unitPrice")!! * t.l("quantity")!!, "currency" to "IRT", "itemId" to t["itemId"], "item" to item?.let { itemOut(it, viewer) },
            "sellerShopId" to t["sellerShopId"], "sellerShopName" to seller?.get("name"), "buyerShopName" to partyName(t["buyerId"], t["buyerShopId"]),
            "counterpart" to if (buyer) m("id" to seller?.get("id"), "name" to seller?.get("name"), "shopName" to seller?.get("name"), "slug" to seller?.get("slug"))
            else m("id" to (t["buyerShopId"] ?: t["buyerId"]), "name" to partyName(t["buyerId"], t["buyerShopId"]), "shopName" to partyName(t["buyerId"], t["buyerShopId"])),
            "note" to t["note"], "reservationRemainingSeconds" to left, "history" to t.a("history").map { h -> (h as M).let { m("status" to it["status"], "at" to iso(it.l("at")), "note" to it["note"]) } },
            "createdAt" to iso(t.l("createdAt")), "updatedAt" to iso(t.l("updatedAt")))
    }

    private fun brMatches(r: M) = liveItems().filter { i ->
        modelOf(i)?.get("id") == r["modelId"] && (r["variantId"] == null || i["variantId"] == r["variantId"]) && (r["condition"] == null || i["condition"] == r["condition"]) &&
            (r.l("maxUnitPrice") == null || (shownPrice(i) ?: Long.MAX_VALUE) <= r.l("maxUnitPrice")!!) && avail(i) > 0 && shops[i.s("shopId")]?.get("ownerId") != r["userId"]
    }

    private fun brStatus(r: M) = if (r.l("expiresAt")!! < now()) "expired" else if (brMatches(r).isNotEmpty()) "matched" else "open"

    private fun brOut(r: M, viewer: String): M {
        val mo = models[r.s("modelId")]!!
        return m("id" to r["id"], "modelId" to r["modelId"], "variantId" to r["variantId"], "model" to modelOut(mo), "modelName" to mo["fullName"],
            "variant" to variants[r.s("variantId")]?.let { variantOut(mo, it.second) }, "quantity" to r["quantity"], "maxUnitPrice" to r["maxUnitPrice"],
            "condition" to r["condition"], "notes" to r["notes"], "isPublic" to r["isPublic"], "status" to brStatus(r), "matchCount" to brMatches(r).size,
            "isOwn" to (r["userId"] == viewer), "expiresAt" to iso(r.l("expiresAt")), "createdAt" to iso(r.l("createdAt")))
    }

    private fun Req.applyBuyRequest(r: M) {
        listOf("modelId", "variantId", "quantity", "maxUnitPrice", "condition", "notes", "isPublic").forEach { if (body.containsKey(it)) r[it] = body[it] }
        variants[r.s("variantId")]?.let { r["modelId"] = it.first["id"] } ?: r.remove("variantId")
        if (r.s("modelId") !in models) throw Http(400, "INVALID_MODEL", "Unknown modelId")
        if ((r.l("quantity") ?: 0) < 1) throw Http(400, "VALIDATION", "quantity must be at least 1")
    }

    // ── Market figures ─────────────────────────────────────────────────────────

    /** Price points per model: completed deals at their completion, live stock at its listing time. */
    private fun pricePoints(): Map<Any?, List<Pair<Long, Long>>> =
        (txs.values.filter { it["status"] == "completed" }.mapNotNull { t -> items[t.s("itemId")]?.let(::modelOf)?.let { Triple(it["id"], t.l("completedAt")!!, t.l("unitPrice")!!) } } +
            liveItems().mapNotNull { i -> i.l("wholesalePrice")?.let { Triple(modelOf(i)?.get("id"), i.l("createdAt")!!, it) } })
            .groupBy({ it.first }, { it.second to it.third })

    /** Ratio between the mean price of the last [days] and that of the [days] before; null without both. */
    private fun change(pts: List<Pair<Long, Long>>, days: Int): Double? {
        val span = days * DAY; val t = now()
        val recent = pts.filter { it.first > t - span }.map { it.second }
        val before = pts.filter { it.first in (t - 2 * span)..(t - span) }.map { it.second }
        return if (recent.isEmpty() || before.isEmpty()) null else Math.round((recent.average() / before.average() - 1) * 10000) / 10000.0
    }

    private fun soldSince(t: Long) = txs.values.filter { it["status"] == "completed" && it.l("completedAt")!! > t }
        .groupBy { items[it.s("itemId")]?.let(::modelOf)?.get("id") }.mapValues { e -> e.value.sumOf { it.l("quantity")!! } }

    private fun market(): M {
        val pts = pricePoints()
        val byModel = liveItems().groupBy { modelOf(it)?.get("id") }
        val name = { id: Any? -> models[id?.toString()]?.get("fullName") }
        val averages = byModel.mapNotNull { (mid, its) ->
            val ws = its.mapNotNull { it.l("wholesalePrice") }.ifEmpty { return@mapNotNull null }
            m("modelId" to mid, "modelName" to name(mid), "listings" to its.size, "units" to its.sumOf(::avail), "avgWholesale" to ws.average().roundToLong(),
                "medianWholesale" to median(ws), "change7" to change(pts[mid].orEmpty(), 7), "change30" to change(pts[mid].orEmpty(), 30))
        }.sortedByDescending { it.l("units") }
        val rises = averages.filter { (it.d("change7") ?: 0.0) > 0 }.sortedByDescending { it.d("change7") }
        val drops = averages.filter { (it.d("change7") ?: 0.0) < 0 }.sortedBy { it.d("change7") }
        val demand = buyReqs.values.filter { brStatus(it) != "expired" }.groupBy { it["modelId"] }.mapValues { e -> e.value.sumOf { it.l("quantity") ?: 1 } }
        val gaps = demand.mapNotNull { (mid, d) -> byModel[mid].orEmpty().sumOf(::avail).takeIf { it < d }?.let { m("modelId" to mid, "modelName" to name(mid), "demand" to d, "supply" to it) } }
            .sortedByDescending { it.l("demand")!! - it.l("supply")!! }
        val volume = mapOf("day" to 1, "week" to 7, "month" to 30).mapValues { (_, days) ->
            val sold = soldSince(now() - days * DAY)
            val rows = (sold.keys + byModel.keys).distinct().map { m("modelId" to it, "modelName" to name(it), "sold" to (sold[it] ?: 0L)) }
            m("hot" to rows.filter { it.l("sold")!! > 0 }.sortedByDescending { it.l("sold") }.take(5), "cold" to rows.sortedBy { it.l("sold") }.take(5))
        }
        val pulse7 = averages.mapNotNull { it.d("change7") }.takeIf { it.isNotEmpty() }?.average()
        val pulse30 = averages.mapNotNull { it.d("change30") }.takeIf { it.isNotEmpty() }?.average()
        val hot = volume["week"]!!.a("hot").firstOrNull() as M?
        val watch = (byModel.keys + demand.keys).maxByOrNull { mid -> byModel[mid].orEmpty().sumOf(::avail) + (demand[mid] ?: 0) }
        val pct = { r: M -> Math.round(kotlin.math.abs(r.d("change7")!!) * 100) }
        val briefings = listOfNotNull(
            m("kind" to "intro"),
            m("kind" to "pulse", "count" to averages.size, "change7" to pulse7, "change30" to pulse30),
            hot?.let { m("kind" to "hot", "model" to it["modelName"], "count" to it["sold"]) },
            gaps.firstOrNull()?.let { m("kind" to "gap", "model" to it["modelName"], "demand" to it["demand"], "supply" to it["supply"]) },
            drops.firstOrNull()?.let { m("kind" to "drop", "model" to it["modelName"], "percent" to pct(it)) },
            rises.firstOrNull()?.let { m("kind" to "rise", "model" to it["modelName"], "percent" to pct(it)) },
            watch?.let { m("kind" to "watch", "model" to name(it)) },
        )
        return m("pulse7" to pulse7, "pulse30" to pulse30, "briefings" to briefings, "averages" to averages, "rises" to rises, "drops" to drops,
            "gaps" to gaps, "volume" to volume, "updatedAt" to iso(now()))
    }

    // ── Endpoints ─────────────────────────────────────────────────────────────

    private fun routes() {
        // Public
        on("GET /platform/capabilities", public = true) { caps }
        on("GET /mobile/android-release", public = true) {
            val id = "apk${release["versionCode"]}"; val apk = files[id]!!
            LinkedHashMap(release).apply { put("url", fileUrl(id)); put("sizeBytes", apk.bytes.size); put("sha256", MessageDigest.getInstance("SHA-256").digest(apk.bytes).joinToString("") { "%02x".format(it) }) }
        }
        on("GET /public/live-tape", public = true) {
            m("items" to liveItems().sortedByDescending { it.l("createdAt") }.take(20).map { i ->
                val (mo, v) = variants[i.s("variantId")]!!
                m("id" to i["id"], "model" to mo["fullName"], "spec" to spec(v), "price" to shownPrice(i), "city" to cities[shops[i.s("shopId")]?.s("cityId")]?.get("nameFa"),
                    "fresh" to (now() - i.l("lastVerifiedAt")!! < DAY), "createdAt" to iso(i.l("createdAt")))
            })
        }
        on("GET /files/*", public = true) { files[p[0]] ?: notFound("File") }

        // Auth
        on("POST /auth/otp/request", public = true) {
            val phone = phoneKey(need("phone")) ?: throw Http(400, "INVALID_PHONE", "Not a mobile number")
            val c = challenge(phone, body.s("purpose") ?: "login")
            m("challengeId" to c["id"], "expiresInSeconds" to (c.l("until")!! - now()) / 1000)
        }
        on("POST /auth/otp/verify", public = true) {
            val phone = passChallenge()
            val u = userByPhone(phone)
            if (u != null) signIn(u, false)
            else signIn(m("id" to newId("u"), "phone" to phone, "roles" to listOf("dealer"), "createdAt" to now(), "prefs" to m()).also { users[it.s("id")!!] = it }, true)
        }
        on("POST /auth/password/login", public = true) {
            val u = userByPhone(phoneKey(body.s("phone")))?.takeIf { it["password"] != null && it["password"] == body.s("password") }
                ?: throw Http(401, "INVALID_CREDENTIALS", "Wrong phone or password")
            signIn(u, false)
        }
        on("POST /auth/refresh", public = true) {
            val s = sessions.find { it.refresh == body.s("refreshToken") } ?: throw Http(401, "TOKEN_INVALID", "Unknown refresh token")
            s.access = token(); s.refresh = token(); s.until = now() + 15 * MIN
            m("accessToken" to s.access, "refreshToken" to s.refresh)
        }
        on("GET /auth/me") { meOut(me) }
        on("POST /auth/logout") { sessions.remove(sess); m("ok" to true) }

        // Browse
        on("GET /cities") { cities.values.toList() }
        on("GET /search/inventory") {
            val from = myShop()?.o("location")
            val ws = words(q["q"]); val cityIds = q["cityIds"]?.split(',')?.toSet(); val modelIds = q["modelIds"]?.split(',')?.toSet()
            val list = liveItems().filter { q["shopId"] == null || it["shopId"] == q["shopId"] }.map { itemOut(it, uid, from) }.filter { v ->
                val price = v.o("pricing")?.let { it.l("wholesalePrice") ?: it.l("retailPrice") }
                val text = listOf(v["modelName"], v.o("model")?.get("nameFa"), v["variantLabel"], v.o("variant")?.get("colorNameFa"), v.o("shop")?.get("name"), v["notes"]).joinToString(" ").lowercase()
                ws.all { it in text } && (cityIds == null || v.o("shop")?.get("cityId") in cityIds) && (modelIds == null || v.o("model")?.get("id") in modelIds) &&
                    listOf("condition", "warrantyType", "registrationStatus").all { k -> q[k] == null || v[k] == q[k] } &&
                    (q["storageGb"] == null || v.o("variant")?.l("storageGb") == q["storageGb"]?.toLongOrNull()) &&
                    (q["minPrice"] == null || (price != null && price >= q["minPrice"]!!.toLong())) && (q["maxPrice"] == null || (price != null && price <= q["maxPrice"]!!.toLong()))
            }
            page(when (q["sort"]) {
                "distance" -> list.sortedWith(compareBy(nullsLast<Double>()) { it.d("distanceKm") })
                "freshness" -> list.sortedByDescending { it.o("freshness")?.s("lastVerifiedAt") }
                else -> list.sortedByDescending { it.s("createdAt") }
            }, 80)
        }
        on("GET /listings/*") { items[p[0]]?.takeIf { it["status"] != "archived" }?.let { itemOut(it, uid, myShop()?.o("location")) } ?: notFound("Listing") }
        on("GET /dealers") {
            val from = myShop()?.o("location"); val ws = words(q["q"])
            val list = shops.values.filter { s -> s["closed"] != true && ws.all { "${s["name"]} ${s["slug"]}".lowercase().contains(it) } }.map { shopOut(it, from) }
            page(if (q["sort"] == "distance") list.sortedWith(compareBy(nullsLast<Double>()) { it.d("distanceKm") }) else list.sortedBy { it.s("name") }, 50)
        }
        on("GET /dealers/*") { shops.values.find { (it["slug"] == p[0] || it["id"] == p[0]) && it["closed"] != true }?.let { shopOut(it, myShop()?.o("location")) } ?: notFound("Dealer") }
        on("GET /market") { market() }
        on("GET /market/opportunities") {
            val priced = liveItems().filter { it.l("wholesalePrice") != null && it["wholesaleVisibility"] != "hidden" }
            val med = priced.groupBy { modelOf(it)?.get("id") }.mapValues { e -> median(e.value.map { it.l("wholesalePrice")!! })!! }
            m("items" to priced.mapNotNull { i ->
                val (mo, v) = variants[i.s("variantId")]!!; val price = i.l("wholesalePrice")!!; val ratio = 1 - price.toDouble() / med[mo["id"]]!!
                val s = shops[i.s("shopId")]!!
                if (ratio <= 0) null else m("itemId" to i["id"], "modelName" to mo["fullName"], "variantLabel" to spec(v), "sellerShopName" to s["name"], "shopSlug" to s["slug"],
                    "cityNameFa" to cities[s.s("cityId")]?.get("nameFa"), "price" to price, "medianWholesale" to med[mo["id"]], "discountRatio" to Math.round(ratio * 1000) / 1000.0)
            }.sortedByDescending { it.d("discountRatio") })
        }
        on("GET /market/price-hint") {
            val ws = liveItems().filter { it["variantId"] == q["variantId"] }.mapNotNull { it.l("wholesalePrice") }
            m("variantId" to q["variantId"], "medianWholesale" to median(ws), "count" to ws.size, "minWholesale" to ws.minOrNull(), "maxWholesale" to ws.maxOrNull())
        }

        // Catalog
        on("GET /catalog/brands") { brands.values.toList() }
        on("GET /catalog/brands/*/models") { val b = brands.values.find { it["id"] == p[0] || it["slug"] == p[0] } ?: notFound("Brand"); models.values.filter { it["brandId"] == b["id"] }.map(::modelOut) }
        on("GET /catalog/models/*") { modelDetail(models[p[0]] ?: notFound("Model")) }
        on("GET /catalog/search") {
            val ws = words(q["q"])
            models.values.filter { mo -> "${mo["fullName"]} ${mo["nameFa"]}".lowercase().let { t -> ws.all { it in t } } }.take(q["limit"]?.toIntOrNull() ?: 40).map(::modelOut)
        }
        on("POST /catalog/custom") {
            val name = need("name").trim(); val gb = body.l("storageGb") ?: throw Http(400, "VALIDATION", "storageGb is required"); val color = need("colorName")
            val mo = models.values.find { it["brandId"] == "other" && it.s("name").equals(name, true) }
                ?: m("id" to newId("cm"), "brandId" to "other", "name" to name, "networks" to listOf(need("network")), "custom" to true).also(::addModel)
            val v = mo.a("variants").map { it as M }.find { it.l("storageGb") == gb && it.s("colorName").equals(color, true) }
                ?: m("id" to newId("cv"), "storageGb" to gb, "colorName" to color, "network" to need("network")).also { addVariant(mo, it) }
            modelDetail(mo).apply { put("variant", variantOut(mo, v)) }
        }

        // Own inventory (acts for the shop in x-shop-id)
        fun Req.ownItem(id: String): M = shop.let { s -> items[id]?.takeIf { it["shopId"] == s["id"] && it["status"] != "archived" } ?: notFound("Item") }
        on("POST /inventory") {
            val i = m("id" to newId("i"), "shopId" to shop["id"], "createdAt" to now(), "updatedAt" to now(), "lastVerifiedAt" to now(), "version" to 1L, "status" to "active")
            applyItem(i, body); items[i.s("id")!!] = i
            itemOut(i, uid)
        }
        on("GET /inventory") { val s = shop; page(items.values.filter { it["shopId"] == s["id"] && it["status"] != "archived" }.sortedByDescending { it.l("createdAt") }.map { itemOut(it, uid) }, 100) }
        on("PATCH /inventory/*") {
            val i = ownItem(p[0])
            if (body.l("version") != i.l("version")) throw Http(409, "VERSION_CONFLICT", "The item changed since it was loaded")
            val before = LinkedHashMap(i)
            try { applyItem(i, body) } catch (e: Http) { i.clear(); i.putAll(before); throw e }
            i["version"] = i.l("version")!! + 1; i["updatedAt"] = now()
            itemOut(i, uid)
        }
        on("DELETE /inventory/*") { ownItem(p[0]).apply { put("status", "archived"); put("updatedAt", now()) }; m("ok" to true) }
        on("POST /inventory/bulk") {
            val status = when (body.s("action")) { "activate" -> "active"; "pause" -> "paused"; else -> throw Http(400, "VALIDATION", "action must be activate or pause") }
            val its = body.a("itemIds").map { ownItem("$it") }
            its.forEach { it["status"] = status; it["updatedAt"] = now(); it["version"] = it.l("version")!! + 1 }
            m("updated" to its.size)
        }
        on("POST /inventory/verify") { val its = body.a("itemIds").map { ownItem("$it") }; its.forEach { it["lastVerifiedAt"] = now() }; m("verified" to its.size, "lastVerifiedAt" to iso(now())) }

        // Files
        on("POST /files") {
            val s = String(raw, Charsets.ISO_8859_1)
            val b = "--" + h("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"').ifEmpty { throw Http(400, "BAD_MULTIPART", "No boundary") }
            var at = s.indexOf(b); var f: Raw? = null
            while (at >= 0 && f == null) {
                val head = s.indexOf("\r\n\r\n", at).takeIf { it > 0 } ?: break
                val end = s.indexOf("\r\n$b", head).takeIf { it > 0 } ?: break
                val part = s.substring(at, head)
                if ("name=\"file\"" in part) f = Raw(Regex("(?i)content-type:\\s*(\\S+)").find(part)?.groupValues?.get(1) ?: "application/octet-stream", raw.copyOfRange(head + 4, end))
                at = end + 2
            }
            val id = newId("f"); files[id] = f ?: throw Http(400, "FILE_REQUIRED", "Multipart part \"file\" is missing")
            m("id" to id, "url" to fileUrl(id), "thumbnailUrl" to fileUrl(id), "contentType" to f.type, "size" to f.bytes.size, "kind" to q["kind"])
        }

        // Deals
        on("POST /reservations") {
            val i = items[need("itemId")]?.takeIf(::live) ?: notFound("Item")
            if (ownerOf(i["shopId"]) == uid) throw Http(400, "OWN_ITEM", "That is your own item")
            val qty = body.l("quantity") ?: 1
            if (avail(i) < qty) throw Http(409, "OUT_OF_STOCK", "Not enough stock")
            val r = m("id" to newId("r"), "itemId" to i["id"], "userId" to uid, "quantity" to qty, "until" to now() + 15 * MIN).also { holds += it }
            m("id" to r["id"], "itemId" to i["id"], "quantity" to qty, "expiresAt" to iso(r.l("until")), "remainingSeconds" to 15 * 60)
        }
        on("POST /transactions") {
            val i = items[need("itemId")]?.takeIf(::live) ?: notFound("Item")
            val seller = shops[i.s("shopId")]!!
            if (seller["ownerId"] == uid) throw Http(400, "OWN_ITEM", "That is your own item")
            val qty = body.l("quantity") ?: 1
            if (qty < 1 || avail(i) < qty) throw Http(409, "OUT_OF_STOCK", "Not enough stock")
            val price = body.l("proposedUnitPrice") ?: shownPrice(i) ?: throw Http(400, "PRICE_REQUIRED", "Propose a unit price")
            val t = m("id" to newId("t"), "reference" to "D-$seq", "status" to "pending", "itemId" to i["id"], "buyerId" to uid, "buyerShopId" to myShop()?.get("id"),
                "sellerShopId" to seller["id"], "quantity" to qty, "unitPrice" to price, "note" to body.s("message"), "createdAt" to now(), "updatedAt" to now(),
                "history" to mutableListOf(m("status" to "pending", "at" to now(), "note" to body.s("message"))))
            txs[t.s("id")!!] = t
            val what = "${modelOf(i)?.get("fullName")} × $qty · $price"
            notify(seller.s("ownerId"), "offer_received", "درخواست معامله جدید", "New deal request", what, m("transactionId" to t["id"]))
            txOut(t, uid)
        }
        on("GET /transactions") {
            val role = q["role"] ?: "all"
            page(txs.values.filter { t ->
                val buyer = t["buyerId"] == uid; val seller = ownerOf(t["sellerShopId"]) == uid
                (if (role == "buyer") buyer else if (role == "seller") seller else buyer || seller) &&
                    (q["active"] == null || (q["active"] == "true") == (t["status"] !in setOf("completed", "cancelled", "disputed")))
            }.sortedByDescending { it.l("updatedAt") }.map { txOut(it, uid) }, 50)
        }
        on("GET /transactions/*") { txOut(tx(p[0]), uid) }
        on("POST /transactions/*/transition") {
            val t = tx(p[0]); val to = need("to"); val from = t.s("status")
            val seller = ownerOf(t["sellerShopId"]) == uid
            val ok = when (to) { "accepted" -> from == "pending" && seller; "cancelled" -> from == "pending" || from == "accepted"; "completed", "disputed" -> from == "accepted"; else -> false }
            if (!ok) throw Http(409, "INVALID_TRANSITION", "A $from deal cannot become $to")
            val i = items[t.s("itemId")]!!; val qty = t.l("quantity")!!
            holds.removeIf { it["txId"] == t["id"] }
            when (to) {
                "accepted" -> {
                    if (avail(i) < qty) throw Http(409, "OUT_OF_STOCK", "Not enough stock")
                    holds += m("txId" to t["id"], "itemId" to i["id"], "quantity" to qty, "until" to now() + 30 * MIN); t["acceptedAt"] = now()
                }
                "completed" -> {
                    i["quantityTotal"] = max(0, i.l("quantityTotal")!! - qty); if (i.l("quantityTotal") == 0L) i["status"] = "sold_out"
                    i["updatedAt"] = now(); t["completedAt"] = now()
                }
            }
            t["status"] = to; t["updatedAt"] = now(); @Suppress("UNCHECKED_CAST") (t["history"] as MutableList<M>) += m("status" to to, "at" to now(), "note" to body.s("note"))
            val other = if (seller) t.s("buyerId") else ownerOf(t["sellerShopId"])
            val what = "${items[t.s("itemId")]?.let(::modelOf)?.get("fullName")} · ${t["reference"]}"
            if (to == "accepted") notify(other, "offer_accepted", "درخواست معامله پذیرفته شد", "Deal request accepted", what, m("transactionId" to t["id"]))
            else notify(other, "transaction_status_changed", "وضعیت معامله: $to", "Deal status: $to", what, m("transactionId" to t["id"], "status" to to))
            txOut(t, uid)
        }

        // Chat
        on("GET /conversations") {
            m("items" to convs.values.filter { c -> (c["buyerId"] == uid || ownerOf(c["shopId"]) == uid) && c["hidden_${side(c, uid)}"] != true }.sortedByDescending { it.l("lastAt") }.map { c ->
                val buyer = side(c, uid) == "b"
                val last = msgs.lastOrNull { it["convId"] == c["id"] }
                val otherUser = if (buyer) ownerOf(c["shopId"]) else c.s("buyerId")
                m("id" to c["id"], "itemId" to c["itemId"], "unreadCount" to unread(c, uid), "lastMessageAt" to iso(c.l("lastAt")), "lastMessage" to last?.let { msgOut(it, uid) },
                    "counterpart" to m("id" to if (buyer) c["shopId"] else (c["buyerShopId"] ?: c["buyerId"]), "shopName" to if (buyer) partyName(null, c["shopId"]) else partyName(c["buyerId"], c["buyerShopId"]),
                        "online" to ((lastSeen[otherUser] ?: 0) > now() - 2 * MIN)))
            })
        }
        on("POST /conversations") {
            val s = shops[need("shopId")]?.takeIf { it["closed"] != true } ?: notFound("Shop")
            if (s["ownerId"] == uid) throw Http(400, "OWN_SHOP", "That is your own shop")
            val c = convs.values.find { it["buyerId"] == uid && it["shopId"] == s["id"] }
                ?: m("id" to newId("c"), "buyerId" to uid, "buyerShopId" to myShop()?.get("id"), "shopId" to s["id"], "itemId" to body["itemId"], "lastAt" to now()).also { convs[it.s("id")!!] = it }
            body.s("itemId")?.let { c["itemId"] = it }
            post(c, need("body"), null)
            m("id" to c["id"], "shopId" to s["id"], "itemId" to c["itemId"])
        }
        on("GET /conversations/unread-count") { m("count" to convs.values.filter { it["buyerId"] == uid || ownerOf(it["shopId"]) == uid }.sumOf { unread(it, uid) }) }
        on("DELETE /conversations/*") { conv(p[0])["hidden_${side(conv(p[0]), uid)}"] = true; m("ok" to true) }
        on("GET /conversations/*/messages") { val c = conv(p[0]); m("items" to msgs.filter { it["convId"] == c["id"] }.takeLast(q["limit"]?.toIntOrNull() ?: 50).map { msgOut(it, uid) }) }
        on("POST /conversations/*/messages") { msgOut(post(conv(p[0]), body.s("body").orEmpty(), body.s("imageFileId")), uid) }
        fun Req.ownMsg(): M { val c = conv(p[0]); return msgs.find { it["id"] == p[1] && it["convId"] == c["id"] && it["side"] == side(c, uid) && it["deleted"] != true } ?: notFound("Message") }
        on("PATCH /conversations/*/messages/*") { ownMsg().apply { put("body", need("body")); put("editedAt", now()) }.let { msgOut(it, uid) } }
        on("DELETE /conversations/*/messages/*") { ownMsg()["deleted"] = true; m("ok" to true) }
        on("POST /conversations/*/read") { val c = conv(p[0]); c["read_${side(c, uid)}"] = seq.toLong(); m("ok" to true) }

        // Notifications and alerts
        fun Req.mine() = notes.filter { it["userId"] == uid }.sortedByDescending { it.l("createdAt") }
        on("GET /notifications") { m("items" to mine().map(::noteOut)) }
        on("GET /notifications/push") { m("items" to mine().filter { it["readAt"] == null }.take(20).map(::noteOut)) }
        on("GET /notifications/unread-count") { m("count" to mine().count { it["readAt"] == null }) }
        on("POST /notifications/read") {
            val ids = body.a("ids").map { "$it" }.toSet()
            val hit = mine().filter { it["readAt"] == null && (ids.isEmpty() || it["id"] in ids) }
            hit.forEach { it["readAt"] = now() }; m("updated" to hit.size)
        }
        on("GET /alerts") {
            m("items" to buyReqs.values.filter { it["userId"] == uid && brStatus(it) == "matched" }.flatMap { r ->
                brMatches(r).map { i -> m("id" to "${r["id"]}-${i["id"]}", "type" to "buy_request_match", "buyRequestId" to r["id"], "itemId" to i["id"], "modelName" to modelOf(i)?.get("fullName"),
                    "price" to shownPrice(i), "shopName" to shops[i.s("shopId")]?.get("name"), "createdAt" to iso(i.l("createdAt"))) }
            })
        }

        // Buy requests
        on("GET /buy-requests") {
            val own = q["scope"] == "own"
            m("items" to buyReqs.values.filter { if (own) it["userId"] == uid else it["userId"] != uid && it["isPublic"] == true && brStatus(it) != "expired" }
                .sortedByDescending { it.l("createdAt") }.map { brOut(it, uid) })
        }
        on("POST /buy-requests") {
            val r = m("id" to newId("br"), "userId" to uid, "isPublic" to true, "createdAt" to now())
            applyBuyRequest(r); r["expiresAt"] = now() + (body.l("ttlHours") ?: 72) * 3_600_000
            buyReqs[r.s("id")!!] = r; brOut(r, uid)
        }
        fun Req.ownRequest() = buyReqs[p[0]]?.takeIf { it["userId"] == uid } ?: notFound("Buy request")
        on("PATCH /buy-requests/*") { val r = ownRequest(); val before = LinkedHashMap(r); try { applyBuyRequest(r) } catch (e: Http) { r.putAll(before); throw e }; brOut(r, uid) }
        on("DELETE /buy-requests/*") { buyReqs.remove(ownRequest()["id"]); m("ok" to true) }

        // Account
        on("PATCH /users/me") {
            val u = me
            listOf("displayName", "nationalId", "locale").forEach { k -> if (body.containsKey(k)) u[k] = body.s(k) }
            if (body.containsKey("email")) u["email"] = body.s("email")?.also { if ('@' !in it) throw Http(400, "INVALID_EMAIL", "Not an email address") }
            userOut(u)
        }
        on("GET /users/me/preferences") { me.o("prefs") ?: m() }
        on("PATCH /users/me/preferences") { val pr = me.getOrPut("prefs") { m() } as M; pr.putAll(body); pr }
        on("PATCH /users/me/roles") { me["roles"] = body.a("roles").map { "$it" }.ifEmpty { throw Http(400, "VALIDATION", "roles is required") }; userOut(me) }
        on("POST /users/me/security/otp") { m("challengeId" to challenge(me.s("phone")!!, "security")["id"]) }
        on("POST /users/me/password") { passChallenge(me.s("phone")); checkPassword(); me["password"] = need("newPassword"); m("ok" to true) }
        on("POST /users/me/password/clear") { passChallenge(me.s("phone")); checkPassword(); me.remove("password"); m("ok" to true) }
        on("POST /users/me/phone/start") { m("challengeId" to challenge(me.s("phone")!!, "phone_current")["id"]) }
        on("POST /users/me/phone/confirm-current") {
            passChallenge(me.s("phone"))
            val t = token(); phoneChanges[t] = m("userId" to uid); m("phoneChangeToken" to t)
        }
        fun Req.phoneChange() = phoneChanges[need("phoneChangeToken")]?.takeIf { it["userId"] == uid } ?: throw Http(400, "INVALID_TOKEN", "Unknown phoneChangeToken")
        on("POST /users/me/phone/request-new") {
            val pc = phoneChange(); val phone = phoneKey(body.s("phone")) ?: throw Http(400, "INVALID_PHONE", "Not a mobile number")
            if (userByPhone(phone) != null) throw Http(409, "PHONE_TAKEN", "That number already has an account")
            pc["phone"] = phone
            m("challengeId" to challenge(phone, "phone_new")["id"], "phoneChangeToken" to body.s("phoneChangeToken"))
        }
        on("POST /users/me/phone/confirm-new") {
            val pc = phoneChange(); val phone = pc.s("phone") ?: throw Http(400, "INVALID_TOKEN", "Request the new number first")
            passChallenge(phone)
            if (userByPhone(phone) != null) throw Http(409, "PHONE_TAKEN", "That number already has an account")
            me["phone"] = phone; phoneChanges.remove(body.s("phoneChangeToken"))
            meOut(me)
        }
        on("POST /users/me/delete") {
            passChallenge(me.s("phone"))
            shops.values.filter { it["ownerId"] == uid }.forEach { it["closed"] = true }
            users.remove(uid); sessions.removeIf { it.userId == uid }; m("ok" to true)
        }

        // Shops
        val shopKeys = listOf("name", "type", "cityId", "address", "description", "secondaryPhone", "secondaryPhonePublic", "landline", "telegram", "instagram", "location", "locationPrecision")
        fun checkShop(s: M) {
            if (s.s("name") == null) throw Http(400, "VALIDATION", "name is required")
            if (s.s("cityId") !in cities) throw Http(400, "INVALID_CITY", "Unknown cityId")
        }
        on("POST /shops") {
            val s = m("id" to newId("s"), "ownerId" to uid, "verificationStatus" to "pending", "createdAt" to now())
            shopKeys.forEach { if (body.containsKey(it)) s[it] = body[it] }
            checkShop(s)
            val base = s.s("name")!!.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "shop" }
            s["slug"] = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { slug -> shops.values.none { it["slug"] == slug } }
            s["branches"] = mutableListOf(m("id" to newId("br"), "name" to s["name"], "isDefault" to true))
            shops[s.s("id")!!] = s
            shopOut(s, owner = true)
        }
        on("GET /shops/me") { shopOut(shop, owner = true) }
        on("PATCH /shops/me") {
            val s = shop; val before = LinkedHashMap(s)
            shopKeys.forEach { if (body.containsKey(it)) s[it] = body[it] }
            try { checkShop(s) } catch (e: Http) { s.putAll(before); throw e }
            shopOut(s, owner = true)
        }
        on("DELETE /shops/me") { shop["closed"] = true; m("ok" to true) }
        on("POST /shops/me/transfer") {
            val s = shop; val to = userByPhone(phoneKey(body.s("phone"))) ?: throw Http(404, "USER_NOT_FOUND", "No account has that number")
            if (to["id"] == uid) throw Http(400, "VALIDATION", "That is your own number")
            s["ownerId"] = to["id"]; m("ok" to true)
        }
        @Suppress("UNCHECKED_CAST") fun Req.branches() = shop["branches"] as MutableList<M>
        on("GET /shops/me/branches") { m("items" to branches()) }
        on("POST /shops/me/branches") { m("id" to newId("br"), "name" to need("name"), "isDefault" to false).also { branches() += it } }
        on("DELETE /shops/me/branches/*") { if (!branches().removeIf { it["id"] == p[0] }) notFound("Branch"); m("ok" to true) }

        // Support
        on("GET /support/tickets") { m("items" to tickets.filter { it["userId"] == uid }.reversed().map { it - "userId" }) }
        on("POST /support/tickets") {
            m("id" to newId("tk"), "userId" to uid, "subject" to need("subject"), "body" to need("body"), "status" to "open", "createdAt" to iso(now()))
                .also { tickets += it }.let { it - "userId" }
        }
    }
}
