// Stand-in for the app's HTTP API, for tests and local runs: an in-memory server on the JDK's HttpServer that answers, under /api/v1, the calls LansavanRepository makes (seed data: stubs/seed.json).
package ir.lansavan.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.*

internal typealias M = MutableMap<String, Any?>

/** An error answer: the status and the {code, message} body that ApiClient turns into ApiException. */
internal class Http(val status: Int, val code: String, message: String = code) : RuntimeException(message)
/** Bytes served as they are (uploaded files and the APK). */
internal class Raw(val type: String, val bytes: ByteArray)
/** A point in time, written out as an ISO-8601 UTC timestamp. */
internal class At(val ms: Long = System.currentTimeMillis())
/** One signed-in device: its access token (valid until [until]) and its refresh token. */
internal class Sess(val userId: String, var access: String, var refresh: String, var until: Long)

internal fun bad(code: String, message: String): Nothing = throw Http(400, code, message)

internal const val MIN = 60_000L
internal const val DAY = 86_400_000L

internal fun m(vararg p: Pair<String, Any?>): M = linkedMapOf(*p)
internal fun now() = System.currentTimeMillis()
internal fun ago(ms: Long) = At(now() - ms)

internal fun fromJson(e: JsonElement?): Any? = when (e) {
  null, JsonNull -> null
  is JsonObject -> e.mapValuesTo(linkedMapOf<String, Any?>()) { fromJson(it.value) }
  is JsonArray -> e.map { fromJson(it) }
  is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.doubleOrNull
}

internal fun toJson(v: Any?): JsonElement = when (v) {
  null -> JsonNull
  is String -> JsonPrimitive(v)
  is Number -> JsonPrimitive(v)
  is Boolean -> JsonPrimitive(v)
  is At -> JsonPrimitive(Instant.ofEpochMilli(v.ms).toString().let { if (it.length == 20) it.dropLast(1) + ".000Z" else it })
  is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to toJson(it.value) })
  is Iterable<*> -> JsonArray(v.map { toJson(it) })
  else -> JsonPrimitive(v.toString())
}

internal fun Map<String, Any?>.s(k: String) = this[k]?.toString()?.takeIf { it.isNotBlank() }
internal fun Map<String, Any?>.l(k: String) = when (val v = this[k]) { is Number -> v.toLong(); is String -> v.toLongOrNull(); else -> null }
internal fun Map<String, Any?>.d(k: String) = (this[k] as? Number)?.toDouble()
internal fun Map<String, Any?>.t(k: String) = (this[k] as? At)?.ms
@Suppress("UNCHECKED_CAST") internal fun Map<String, Any?>.o(k: String) = this[k] as? M
@Suppress("UNCHECKED_CAST") internal fun Map<String, Any?>.a(k: String) = this[k] as? MutableList<Any?> ?: mutableListOf()
internal fun Map<String, Any?>.pick(vararg k: String): M = m(*k.map { it to this[it] }.toTypedArray())

/** The one form "+989xxxxxxxxx" of an Iranian mobile number, whatever form it was written in. */
internal fun phoneKey(raw: String?): String? {
  var d = raw.orEmpty().map { c -> if (c in '۰'..'۹') '0' + (c - '۰') else c }.filter { it.isDigit() }.joinToString("")
  if (d.startsWith("0098")) d = d.drop(4) else if (d.startsWith("98") && d.length >= 12) d = d.drop(2)
  d = d.removePrefix("0")
  return if (d.length == 10 && d.startsWith("9")) "+98$d" else null
}

internal fun median(xs: List<Long>) = xs.sorted().let { if (it.isEmpty()) null else (it[(it.size - 1) / 2] + it[it.size / 2]) / 2 }
internal fun round(x: Double, places: Int) = 10.0.pow(places).let { Math.round(x * it) / it }

internal fun km(a: M?, b: M?): Double? {
  val (la1, lo1, la2, lo2) = listOf(a?.d("lat"), a?.d("lng"), b?.d("lat"), b?.d("lng")).map { Math.toRadians(it ?: return null) }
  return round(2 * 6371 * asin(sqrt(sin((la2 - la1) / 2).pow(2) + cos(la1) * cos(la2) * sin((lo2 - lo1) / 2).pow(2))), 1)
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

  // In-memory data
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
  private val holds = mutableListOf<M>() // stock held by reservations and accepted deals, until "until"
  private val notes = mutableListOf<M>()
  private val buyReqs = linkedMapOf<String, M>()
  private val tickets = mutableListOf<M>()

  init {
    @Suppress("UNCHECKED_CAST")
    val seed = fromJson(Json.parseToJsonElement(File("stubs/seed.json").readText())) as M
    fun list(k: String) = seed.a(k).filterIsInstance<M>()
    fun M.at() = ago(l("daysAgo")!! * DAY)
    caps = seed.o("capabilities")!!
    release = seed.o("release")!!
    list("cities").forEach { cities[it.s("id")!!] = it }
    list("brands").forEach { brands[it.s("id")!!] = it }
    list("models").forEach { mo -> val vs = mo.a("variants").filterIsInstance<M>(); addModel(mo); vs.forEach { addVariant(mo, it) } }
    list("users").forEach { users[it.s("id")!!] = it.apply { put("createdAt", ago(400 * DAY)); put("prefs", m()) } }
    list("shops").forEach { shops[it.s("id")!!] = it.apply { put("createdAt", at()); put("branches", mutableListOf(m("id" to newId("br"), "name" to it["name"], "isDefault" to true))) } }
    list("inventory").forEach { i ->
      val t = At(i.at().ms - 3_600_000)
      items[i.s("id")!!] = i.apply { put("status", "active"); putIfAbsent("wholesaleVisibility", "all_verified"); put("version", 1); put("createdAt", t); put("updatedAt", t); put("lastVerifiedAt", t) }
    }
    list("deals").forEach { d ->
      val i = items[d.s("itemId")]!!; val t = d.at()
      txs[newId("t")] = d.pick("buyerId", "quantity", "unitPrice", "itemId").apply {
        putAll(m("id" to "t$seq", "reference" to "D-$seq", "status" to "completed", "buyerShopId" to shops.values.find { it["ownerId"] == d["buyerId"] }?.get("id"),
          "sellerShopId" to i["shopId"], "createdAt" to At(t.ms - 3_600_000), "updatedAt" to t, "acceptedAt" to t, "completedAt" to t))
      }
    }
    list("buyRequests").forEach { buyReqs[newId("br")] = it.apply { put("id", "br$seq"); put("isPublic", true); put("createdAt", At()); put("expiresAt", ago(-3 * DAY)) } }
    // The release's APK: a small zip that this stand-in builds and serves like any uploaded file.
    files["apk${release["versionCode"]}"] = Raw("application/vnd.android.package-archive", ByteArrayOutputStream().also { bos ->
      ZipOutputStream(bos).use { it.putNextEntry(ZipEntry("META-INF/MANIFEST.MF")); it.write("Manifest-Version: 1.0\nVersion-Code: ${release["versionCode"]}\n".toByteArray()) }
    }.toByteArray())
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
      println(ApiStandIn(args.getOrNull(0)?.toIntOrNull() ?: 8080).baseUrl)
      Thread.sleep(Long.MAX_VALUE)
    }
  }

  // Plumbing

  private inner class Req(val x: HttpExchange, val p: List<String>, val q: Map<String, String>, val body: M, val raw: ByteArray) {
    fun h(n: String): String? = x.requestHeaders.getFirst(n)
    val sess: Sess by lazy {
      val s = sessions.find { it.access == h("Authorization")?.removePrefix("Bearer ") } ?: throw Http(401, "UNAUTHORIZED", "Sign-in required")
      if (s.until < now()) throw Http(401, "TOKEN_EXPIRED", "Access token expired") else s
    }
    val uid: String get() = sess.userId
    val me: M get() = users[uid] ?: throw Http(401, "UNAUTHORIZED")
    /** The shop named by x-shop-id, when the caller owns it. */
    fun myShop(): M? = h("x-shop-id")?.let { shops[it] }?.takeIf { it["ownerId"] == uid && it["closed"] != true }
    val shop: M get() = myShop() ?: throw Http(403, "SHOP_REQUIRED", "x-shop-id must name a shop you own")
    fun need(k: String) = body.s(k) ?: bad("VALIDATION", "$k is required")
  }

  private fun handle(x: HttpExchange) {
    var status = 200
    val out: Any? = try {
      val raw = x.requestBody.readBytes()
      val path = x.requestURI.rawPath.removePrefix("/api/v1").trimEnd('/')
      val dec = { s: String -> URLDecoder.decode(s, "UTF-8") }
      val q = x.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
      synchronized(this) {
        host = "http://" + (x.requestHeaders.getFirst("Host") ?: baseUrl.drop(7))
        val (route, match) = routes.firstNotNullOfOrNull { r -> r.rx.matchEntire(path)?.takeIf { r.method == x.requestMethod }?.let { r to it } }
          ?: throw Http(404, "NOT_FOUND", "No route ${x.requestMethod} $path")
        val json = x.requestHeaders.getFirst("Content-Type").orEmpty().startsWith("application/json") && raw.isNotEmpty()
        val req = Req(x, match.groupValues.drop(1).map(dec), q, (if (json) fromJson(Json.parseToJsonElement(String(raw))) as? M else null) ?: m(), raw)
        if (!route.public) req.sess
        @Suppress("UNCHECKED_CAST") (route.h as Req.() -> Any?)(req)
      }
    } catch (e: Http) {
      status = e.status; m("code" to e.code, "message" to e.message)
    } catch (e: IllegalArgumentException) {
      status = 400; m("code" to "BAD_REQUEST", "message" to e.toString())
    } catch (e: Exception) {
      status = 500; m("code" to "ERROR", "message" to e.toString())
    }
    val (type, bytes) = if (out is Raw) out.type to out.bytes else "application/json; charset=utf-8" to toJson(out).toString().toByteArray()
    x.responseHeaders.set("Content-Type", type)
    x.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    x.responseBody.use { it.write(bytes) }
  }

  private fun Req.page(all: List<Any?>, def: Int): M {
    val size = (q["pageSize"]?.toIntOrNull() ?: def).coerceIn(1, 200)
    val pg = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    return m("items" to all.drop((pg - 1) * size).take(size), "page" to pg, "pageSize" to size, "total" to all.size, "totalPages" to max(1, (all.size + size - 1) / size))
  }

  private fun notFound(what: String): Nothing = throw Http(404, "NOT_FOUND", "$what not found")
  private val ok get() = m("ok" to true)
  private fun fileUrl(id: Any?) = "$host/api/v1/files/$id"
  private fun words(s: String?) = s.orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
  private val nearest = compareBy<M, Double?>(nullsLast()) { it.d("distanceKm") }

  // Catalog

  private fun addModel(mo: M) {
    mo.putIfAbsent("fullName", "${brands[mo.s("brandId")]!!["name"]} ${mo["name"]}")
    mo["variants"] = mutableListOf<M>()
    models[mo.s("id")!!] = mo
  }

  private fun addVariant(mo: M, v: M) {
    v.putIfAbsent("network", mo.a("networks").firstOrNull())
    v["modelId"] = mo["id"]
    mo.a("variants").add(v)
    variants[v.s("id")!!] = mo to v
  }

  private fun modelOut(mo: M): M {
    val b = brands[mo.s("brandId")]!!
    return mo.pick("id", "name", "fullName", "brandId", "imageUrl").apply {
      putAll(m("slug" to mo["id"], "nameFa" to (mo["nameFa"] ?: mo["name"]), "nameEn" to mo["name"], "brandSlug" to b["slug"], "brandName" to b["name"], "brand" to b.pick("id", "slug", "name")))
    }
  }

  /** A variant with the names and ids the two model pickers read. */
  private fun variantOut(mo: M, v: M): M = LinkedHashMap(v).apply {
    putAll(m("variantId" to v["id"], "productId" to mo["id"], "brandSlug" to brands[mo.s("brandId")]!!["slug"],
      "nameFa" to "${mo["nameFa"] ?: mo["name"]} ${v["storageGb"]}GB ${v["colorNameFa"] ?: v["colorName"]}", "nameEn" to "${mo["name"]} ${spec(v)}"))
  }

  private fun modelDetail(mo: M) = modelOut(mo).apply {
    put("variants", mo.a("variants").map { variantOut(mo, it as M) })
    put("specs", m("networks" to mo["networks"]))
  }

  private fun spec(v: M) = "${v["storageGb"]}GB ${v["colorName"]}"

  // Inventory and shops

  private val itemKeys = arrayOf("variantId", "condition", "quantityTotal", "currency", "status", "activationStatus", "warrantyType", "warrantyMonths",
    "registrationStatus", "purchasePricePublic", "retailPricePublic", "wholesaleVisibility", "wholesalePrice", "retailPrice", "purchasePrice",
    "grade", "regionCode", "notes", "simConfig", "usedDetails")

  private fun reserved(itemId: Any?) = holds.filter { it["itemId"] == itemId && it.t("until")!! > now() }.sumOf { it.l("quantity")!! }
  private fun avail(i: M) = max(0, i.l("quantityTotal")!! - reserved(i["id"]))
  private fun modelOf(i: M) = variants[i.s("variantId")]!!.first
  private fun live(i: M) = i["status"] == "active" && shops[i.s("shopId")]!!["closed"] != true
  private fun liveItems() = items.values.filter(::live)
  /** The wholesale price others may see, else the public retail price. */
  private fun shownPrice(i: M) = i.l("wholesalePrice")?.takeIf { i["wholesaleVisibility"] != "hidden" } ?: i.l("retailPrice")?.takeIf { i["retailPricePublic"] != false }

  private fun reputation(shopId: Any?): M {
    val mine = txs.values.filter { it["sellerShopId"] == shopId || it["buyerShopId"] == shopId }
    val done = mine.count { it["status"] == "completed" }
    val closed = done + mine.count { it["status"] == "disputed" || (it["status"] == "cancelled" && it["acceptedAt"] != null) }
    return m("successfulTransactions" to done, "trustScore" to if (closed == 0) null else 100 * done / closed)
  }

  private fun shopOut(s: M, from: M? = null, owner: Boolean = false) =
    s.pick("id", "slug", "name", "type", "cityId", "address", "description", "landline", "telegram", "instagram", "location", "verificationStatus", "createdAt").apply {
      putAll(m("shopSlug" to s["slug"], "displayName" to s["name"], "city" to cities[s["cityId"]], "ownerDisplayName" to users[s["ownerId"]]?.get("displayName"),
        "publicPhone" to (s["publicPhone"] ?: s["secondaryPhone"].takeIf { s["secondaryPhonePublic"] == true }), "reputation" to reputation(s["id"]),
        "activeInventoryCount" to liveItems().count { it["shopId"] == s["id"] }, "distanceKm" to km(from, s.o("location"))))
      if (owner) putAll(s.pick("secondaryPhone", "secondaryPhonePublic"))
    }

  private fun itemOut(i: M, viewer: String?, from: M? = null): M {
    val (mo, v) = variants[i.s("variantId")]!!
    val s = shops[i.s("shopId")]!!
    val out = i.pick(*itemKeys)
    if (s["ownerId"] != viewer) {
      if (i["wholesaleVisibility"] == "hidden") out.remove("wholesalePrice")
      if (i["retailPricePublic"] == false) out.remove("retailPrice")
      if (i["purchasePricePublic"] != true) out.remove("purchasePrice")
    }
    val age = now() - i.t("lastVerifiedAt")!!
    return out.apply {
      putAll(i.pick("id", "shopId", "version", "createdAt", "updatedAt"))
      putAll(m("shop" to shopOut(s, from), "distanceKm" to km(from, s.o("location")), "model" to modelOut(mo), "modelName" to mo["fullName"],
        "brandName" to brands[mo.s("brandId")]!!["name"], "variant" to variantOut(mo, v), "pricing" to out.pick("wholesalePrice", "retailPrice", "purchasePrice", "currency"),
        "quantityReserved" to reserved(i["id"]), "quantityAvailable" to avail(i),
        "images" to i.a("imageFileIds").map { m("fileId" to it, "id" to it, "url" to fileUrl(it), "thumbnailUrl" to fileUrl(it)) },
        "freshness" to m("lastVerifiedAt" to i["lastVerifiedAt"], "state" to if (age < DAY) "fresh" else if (age < 3 * DAY) "aging" else "stale")))
    }
  }

  private fun applyItem(i: M, b: M) {
    itemKeys.forEach { if (b.containsKey(it)) i[it] = b[it] }
    if (b.containsKey("imageFileIds")) i["imageFileIds"] = b.a("imageFileIds").filter { "$it" in files }
    if (i.s("variantId") !in variants) bad("INVALID_VARIANT", "Unknown variantId")
    if ((i.l("quantityTotal") ?: 0) < max(1, reserved(i["id"]))) bad("INVALID_QUANTITY", "quantityTotal must be at least 1 and cover held stock")
  }

  /** Applies [b]'s [keys] to [r], then [check]; a failed check leaves [r] as it was. */
  private fun patch(r: M, b: M, keys: List<String>, check: (M) -> Unit) {
    val before = LinkedHashMap(r)
    keys.forEach { if (b.containsKey(it)) r[it] = b[it] }
    try { check(r) } catch (e: Http) { r.clear(); r.putAll(before); throw e }
  }

  // Users, sessions, challenges

  private fun meOut(u: M) = m("user" to u.pick("id", "phone", "displayName", "email", "nationalId", "locale", "roles", "createdAt").apply { put("hasPassword", u["password"] != null) },
    "shops" to shops.values.filter { it["ownerId"] == u["id"] && it["closed"] != true }
      .map { it.pick("id", "name", "slug", "type", "verificationStatus").apply { put("role", "owner"); put("city", cities[it["cityId"]]) } })

  private fun signIn(u: M, isNew: Boolean): M {
    val s = Sess(u.s("id")!!, token(), token(), now() + 15 * MIN).also { sessions += it }
    return meOut(u).apply { putAll(m("kind" to "authenticated", "accessToken" to s.access, "refreshToken" to s.refresh, "isNewUser" to isNew)) }
  }

  /** Sends a new 6-digit code to [phone] (prints it) and returns the challenge id. */
  private fun challenge(phone: String): String {
    val code = "%06d".format(rnd.nextInt(1_000_000))
    val id = newId("ch")
    challenges[id] = m("phone" to phone, "code" to code, "until" to now() + caps.l("otpTtlSeconds")!! * 1000)
    lastOtp[phone] = code
    println("OTP $phone: $code"); System.out.flush()
    return id
  }

  /** Checks the body's code against its challenge (sent to [phone] when given), once; returns the phone. */
  private fun Req.passChallenge(phone: String? = null): String {
    val id = need("challengeId")
    val c = challenges[id]?.takeIf { phone == null || it["phone"] == phone } ?: bad("INVALID_CHALLENGE", "Unknown challenge")
    if (c.l("until")!! < now()) bad("OTP_EXPIRED", "The code has expired")
    if (c["code"] != body.s("code")?.trim()) bad("INVALID_CODE", "Wrong code")
    challenges.remove(id); return c.s("phone")!!
  }

  private fun Req.security() {
    if (me["password"] != null && body["currentPassword"] != me["password"]) bad("INVALID_PASSWORD", "Current password is wrong")
    passChallenge(me.s("phone"))
  }

  private fun userByPhone(p: String?) = users.values.find { it["phone"] == p }

  // Chat, deals, notifications

  private fun ownerOf(shopId: Any?) = shops[shopId]?.s("ownerId")
  private fun partyName(userId: Any?, shopId: Any?) = shops[shopId]?.s("name") ?: users[userId]?.let { it.s("displayName") ?: it.s("phone") }

  /** Adds a notification for [userId] in its language; the push inbox hands it out while it is unread. */
  private fun notify(userId: String?, type: String, fa: String, en: String, body: String, data: M) {
    val u = users[userId] ?: return
    notes += m("id" to newId("n"), "userId" to userId, "type" to type, "title" to if (u["locale"] == "en") en else fa, "body" to body, "data" to data, "createdAt" to At())
  }

  private fun Req.conv(id: String): M = convs[id]?.takeIf { it["buyerId"] == uid || ownerOf(it["shopId"]) == uid } ?: notFound("Conversation")
  /** "b" when [u] is the buying side of [c], "s" when it owns the shop. */
  private fun side(c: M, u: String) = if (c["buyerId"] == u) "b" else "s"
  /** The conversations that [u] takes part in and has not hidden. */
  private fun listedConvs(u: String) = convs.values.filter { c -> (c["buyerId"] == u || ownerOf(c["shopId"]) == u) && c["hidden_${side(c, u)}"] != true }

  private fun msgOut(mg: M, viewer: String): M {
    val c = convs[mg["convId"]]!!
    val own = mg["side"] == side(c, viewer)
    val gone = mg["deleted"] == true
    return mg.pick("id", "kind", "senderName", "createdAt", "editedAt").apply {
      putAll(m("conversationId" to c["id"], "body" to if (gone) "" else mg["body"], "deleted" to gone, "isOwn" to own,
        "payload" to mg["fileId"]?.takeIf { !gone }?.let { m("fileId" to it, "url" to fileUrl(it)) },
        "readByCounterpart" to (own && (c.l("read_" + (if (mg["side"] == "b") "s" else "b")) ?: 0) >= mg.l("seq")!!)))
    }
  }

  private fun unread(c: M, u: String) = side(c, u).let { me -> msgs.count { it["convId"] == c["id"] && it["side"] != me && it["deleted"] != true && it.l("seq")!! > (c.l("read_$me") ?: 0) } }

  private fun Req.post(c: M, text: String, fileId: String?): M {
    if (text.isBlank() && fileId == null) bad("VALIDATION", "body is required")
    if (fileId != null && fileId !in files) bad("INVALID_FILE", "Unknown imageFileId")
    val sd = side(c, uid)
    val name = if (sd == "b") partyName(uid, c["buyerShopId"]) else partyName(uid, c["shopId"])
    val mg = m("id" to newId("m"), "seq" to seq, "convId" to c["id"], "side" to sd, "kind" to if (fileId != null) "image" else "text", "body" to text,
      "fileId" to fileId, "senderName" to name, "createdAt" to At())
    msgs += mg
    c["read_$sd"] = seq; c["lastAt"] = At(); c.remove("hidden_b"); c.remove("hidden_s")
    notify(if (sd == "b") ownerOf(c["shopId"]) else c.s("buyerId"), "message_received", "پیام جدید از $name", "New message from $name", text.ifBlank { "📷" }, m("conversationId" to c["id"]))
    return mg
  }

  private fun Req.tx(id: String): M = txs[id]?.takeIf { it["buyerId"] == uid || ownerOf(it["sellerShopId"]) == uid } ?: notFound("Transaction")

  private fun txOut(t: M, viewer: String): M {
    val buyer = t["buyerId"] == viewer
    val seller = shops[t["sellerShopId"]]!!
    val buyerName = partyName(t["buyerId"], t["buyerShopId"])
    val hold = holds.find { it["txId"] == t["id"] && it.t("until")!! > now() }
    return t.pick("id", "reference", "status", "quantity", "unitPrice", "itemId", "sellerShopId", "note", "createdAt", "updatedAt").apply {
      putAll(m("role" to if (buyer) "buyer" else "seller", "totalPrice" to t.l("unitPrice")!! * t.l("quantity")!!, "item" to itemOut(items[t["itemId"]]!!, viewer),
        "sellerShopName" to seller["name"], "buyerShopName" to buyerName,
        "counterpart" to if (buyer) seller.pick("id", "name", "slug") else m("id" to (t["buyerShopId"] ?: t["buyerId"]), "name" to buyerName),
        "quantityReserved" to (hold?.l("quantity") ?: 0), "reservationRemainingSeconds" to hold?.let { (it.t("until")!! - now()) / 1000 }))
    }
  }

  private fun brMatches(r: M) = liveItems().filter { i ->
    modelOf(i)["id"] == r["modelId"] && (r["variantId"] ?: i["variantId"]) == i["variantId"] && (r["condition"] ?: i["condition"]) == i["condition"] &&
      (shownPrice(i) ?: Long.MAX_VALUE) <= (r.l("maxUnitPrice") ?: Long.MAX_VALUE) && avail(i) > 0 && ownerOf(i["shopId"]) != r["userId"]
  }

  private fun brStatus(r: M) = if (r.t("expiresAt")!! < now()) "expired" else if (brMatches(r).isNotEmpty()) "matched" else "open"

  private fun brOut(r: M, viewer: String): M {
    val mo = models[r["modelId"]]!!
    return r.pick("id", "modelId", "variantId", "quantity", "maxUnitPrice", "condition", "notes", "isPublic", "expiresAt", "createdAt").apply {
      putAll(m("model" to modelOut(mo), "modelName" to mo["fullName"], "variant" to variants[r["variantId"]]?.let { variantOut(mo, it.second) },
        "status" to brStatus(r), "matchCount" to brMatches(r).size, "isOwn" to (r["userId"] == viewer)))
    }
  }

  private val buyRequestKeys = listOf("modelId", "variantId", "quantity", "maxUnitPrice", "condition", "notes", "isPublic")
  private fun checkBuyRequest(r: M) {
    variants[r["variantId"]]?.let { r["modelId"] = it.first["id"] } ?: r.remove("variantId")
    if (r.s("modelId") !in models) bad("INVALID_MODEL", "Unknown modelId")
    if ((r.l("quantity") ?: 0) < 1) bad("VALIDATION", "quantity must be at least 1")
  }

  // Market figures

  /** Ratio of the mean price over the last [days] to that over the [days] before; null without both. */
  private fun change(pts: List<Pair<Long, Long>>, days: Int): Double? {
    val span = days * DAY; val t = now()
    val recent = pts.filter { it.first > t - span }.map { it.second }
    val before = pts.filter { it.first in (t - 2 * span)..(t - span) }.map { it.second }
    return if (recent.isEmpty() || before.isEmpty()) null else round(recent.average() / before.average() - 1, 4)
  }

  private fun market(): M {
    val completed = txs.values.filter { it["status"] == "completed" }
    val modelOfTx = { t: M -> modelOf(items[t["itemId"]]!!)["id"] }
    // Price points per model: completed deals when they closed, live stock when it was listed.
    val pts = (completed.map { modelOfTx(it) to (it.t("completedAt")!! to it.l("unitPrice")!!) } +
      liveItems().mapNotNull { i -> i.l("wholesalePrice")?.let { modelOf(i)["id"] to (i.t("createdAt")!! to it) } }).groupBy({ it.first }, { it.second })
    val byModel = liveItems().groupBy { modelOf(it)["id"] }
    val name = { id: Any? -> models[id]?.get("fullName") }
    val averages = byModel.mapNotNull { (mid, its) ->
      val ws = its.mapNotNull { it.l("wholesalePrice") }.ifEmpty { return@mapNotNull null }
      m("modelId" to mid, "modelName" to name(mid), "listings" to its.size, "units" to its.sumOf(::avail), "avgWholesale" to ws.average().roundToLong(),
        "medianWholesale" to median(ws), "change7" to change(pts[mid]!!, 7), "change30" to change(pts[mid]!!, 30))
    }.sortedByDescending { it.l("units") }
    val rises = averages.filter { (it.d("change7") ?: 0.0) > 0 }.sortedByDescending { it.d("change7") }
    val drops = averages.filter { (it.d("change7") ?: 0.0) < 0 }.sortedBy { it.d("change7") }
    val demand = buyReqs.values.filter { brStatus(it) != "expired" }.groupBy { it["modelId"] }.mapValues { e -> e.value.sumOf { it.l("quantity")!! } }
    val gaps = demand.mapNotNull { (mid, d) -> byModel[mid].orEmpty().sumOf(::avail).takeIf { it < d }?.let { m("modelId" to mid, "modelName" to name(mid), "demand" to d, "supply" to it) } }
      .sortedByDescending { it.l("demand")!! - it.l("supply")!! }
    // Best and slow sellers per period: units sold in completed deals.
    val volume = mapOf("day" to 1, "week" to 7, "month" to 30).mapValues { (_, days) ->
      val sold = completed.filter { it.t("completedAt")!! > now() - days * DAY }.groupBy(modelOfTx).mapValues { e -> e.value.sumOf { it.l("quantity")!! } }
      val rows = (sold.keys + byModel.keys).map { m("modelId" to it, "modelName" to name(it), "sold" to (sold[it] ?: 0L)) }
      m("hot" to rows.filter { it.l("sold")!! > 0 }.sortedByDescending { it.l("sold") }.take(5), "cold" to rows.sortedBy { it.l("sold") }.take(5))
    }
    val pulse = { k: String -> averages.mapNotNull { it.d(k) }.takeIf { it.isNotEmpty() }?.average()?.let { round(it, 4) } }
    val pct = { r: M -> Math.round(abs(r.d("change7")!!) * 100) }
    val hot = volume["week"]!!.a("hot").firstOrNull() as M?
    val watch = (byModel.keys + demand.keys).maxByOrNull { byModel[it].orEmpty().sumOf(::avail) + (demand[it] ?: 0) }
    // Briefing cards as kinds with their figures (changes in percent); the app words them.
    val briefings = listOfNotNull(
      m("kind" to "intro"),
      m("kind" to "pulse", "count" to averages.size, "change7" to pulse("change7")?.let { round(it * 100, 1) }, "change30" to pulse("change30")?.let { round(it * 100, 1) }),
      hot?.let { m("kind" to "hot", "model" to it["modelName"], "count" to it["sold"]) },
      gaps.firstOrNull()?.let { m("kind" to "gap", "model" to it["modelName"], "demand" to it["demand"], "supply" to it["supply"]) },
      drops.firstOrNull()?.let { m("kind" to "drop", "model" to it["modelName"], "percent" to pct(it)) },
      rises.firstOrNull()?.let { m("kind" to "rise", "model" to it["modelName"], "percent" to pct(it)) },
      watch?.let { m("kind" to "watch", "model" to name(it)) },
    )
    return m("pulse7" to pulse("change7"), "pulse30" to pulse("change30"), "briefings" to briefings, "averages" to averages, "rises" to rises,
      "drops" to drops, "gaps" to gaps, "volume" to volume, "updatedAt" to At())
  }

  // Endpoints

  private fun routes() {
    on("GET /platform/capabilities", public = true) { caps }
    on("GET /mobile/android-release", public = true) { LinkedHashMap(release).apply { put("url", fileUrl("apk${release["versionCode"]}")) } }
    on("GET /public/live-tape", public = true) {
      m("items" to liveItems().sortedByDescending { it.t("createdAt") }.take(20).map { i ->
        val (mo, v) = variants[i.s("variantId")]!!
        m("id" to i["id"], "model" to mo["fullName"], "spec" to spec(v), "price" to shownPrice(i), "fresh" to (now() - i.t("lastVerifiedAt")!! < DAY), "createdAt" to i["createdAt"])
      })
    }
    on("GET /files/*", public = true) { files[p[0]] ?: notFound("File") }

    // Auth
    on("POST /auth/otp/request", public = true) { m("challengeId" to challenge(phoneKey(need("phone")) ?: bad("INVALID_PHONE", "Not a mobile number"))) }
    on("POST /auth/otp/verify", public = true) {
      val phone = passChallenge()
      userByPhone(phone)?.let { signIn(it, false) }
        ?: signIn(m("id" to newId("u"), "phone" to phone, "roles" to listOf("dealer"), "createdAt" to At(), "prefs" to m()).also { users[it.s("id")!!] = it }, true)
    }
    on("POST /auth/password/login", public = true) {
      signIn(userByPhone(phoneKey(body.s("phone")))?.takeIf { it["password"] != null && it["password"] == body["password"] }
        ?: throw Http(401, "INVALID_CREDENTIALS", "Wrong phone or password"), false)
    }
    on("POST /auth/refresh", public = true) {
      val s = sessions.find { it.refresh == body["refreshToken"] } ?: throw Http(401, "TOKEN_INVALID", "Unknown refresh token")
      // The old refresh token is spent; its access token stays good until it expires, as calls made with it may be under way.
      s.refresh = ""
      val n = Sess(s.userId, token(), token(), now() + 15 * MIN).also { sessions.add(it) }
      m("accessToken" to n.access, "refreshToken" to n.refresh)
    }
    on("GET /auth/me") { meOut(me) }
    on("POST /auth/logout") { sessions.remove(sess); ok }

    // Browse
    on("GET /cities") { cities.values.toList() }
    on("GET /search/inventory") {
      val from = myShop()?.o("location")
      val ws = words(q["q"]); val cityIds = q["cityIds"]?.split(','); val modelIds = q["modelIds"]?.split(',')
      val min = q["minPrice"]?.toLong() ?: 0; val max = q["maxPrice"]?.toLong() ?: Long.MAX_VALUE
      val list = liveItems().filter { i ->
        val (mo, v) = variants[i.s("variantId")]!!
        val text = "${mo["fullName"]} ${mo["nameFa"]} ${spec(v)} ${v["colorNameFa"]} ${shops[i["shopId"]]!!["name"]} ${i["notes"]}".lowercase()
        (q["shopId"] ?: i["shopId"]) == i["shopId"] && ws.all { it in text } && (cityIds == null || shops[i["shopId"]]!!["cityId"] in cityIds) &&
          (modelIds == null || mo["id"] in modelIds) && listOf("condition", "warrantyType", "registrationStatus").all { (q[it] ?: i[it]) == i[it] } &&
          (q["storageGb"] ?: "${v["storageGb"]}") == "${v["storageGb"]}" && ((q["minPrice"] ?: q["maxPrice"]) == null || (shownPrice(i) ?: -1) in min..max)
      }.map { itemOut(it, uid, from) }
      page(when (q["sort"]) {
        "distance" -> list.sortedWith(nearest)
        "freshness" -> list.sortedByDescending { it.o("freshness")!!.t("lastVerifiedAt") }
        else -> list.sortedByDescending { it.t("createdAt") }
      }, 80)
    }
    on("GET /listings/*") { items[p[0]]?.takeIf { it["status"] != "archived" }?.let { itemOut(it, uid, myShop()?.o("location")) } ?: notFound("Listing") }
    on("GET /dealers") {
      val from = myShop()?.o("location"); val ws = words(q["q"])
      val list = shops.values.filter { s -> s["closed"] != true && ws.all { it in "${s["name"]} ${s["slug"]}".lowercase() } }.map { shopOut(it, from) }
      page(if (q["sort"] == "distance") list.sortedWith(nearest) else list.sortedBy { it.s("name") }, 50)
    }
    on("GET /dealers/*") { shops.values.find { (it["slug"] == p[0] || it["id"] == p[0]) && it["closed"] != true }?.let { shopOut(it, myShop()?.o("location")) } ?: notFound("Dealer") }
    on("GET /market") { market() }
    on("GET /market/opportunities") {
      // Listings whose visible wholesale price is under the median of their model's.
      val priced = liveItems().filter { it.l("wholesalePrice") != null && it["wholesaleVisibility"] != "hidden" }
      val med = priced.groupBy { modelOf(it)["id"] }.mapValues { e -> median(e.value.map { it.l("wholesalePrice")!! })!! }
      m("items" to priced.mapNotNull { i ->
        val (mo, v) = variants[i.s("variantId")]!!; val s = shops[i["shopId"]]!!; val price = i.l("wholesalePrice")!!
        val ratio = 1 - price.toDouble() / med[mo["id"]]!!
        if (ratio <= 0) null else m("itemId" to i["id"], "modelName" to mo["fullName"], "variantLabel" to spec(v), "sellerShopName" to s["name"], "shopSlug" to s["slug"],
          "cityNameFa" to cities[s["cityId"]]!!["nameFa"], "price" to price, "medianWholesale" to med[mo["id"]], "discountRatio" to round(ratio, 3))
      }.sortedByDescending { it.d("discountRatio") })
    }
    on("GET /market/price-hint") {
      val ws = liveItems().filter { it["variantId"] == q["variantId"] }.mapNotNull { it.l("wholesalePrice") }
      m("variantId" to q["variantId"], "medianWholesale" to median(ws), "count" to ws.size)
    }

    // Catalog
    on("GET /catalog/brands") { brands.values.toList() }
    on("GET /catalog/brands/*/models") { models.values.filter { it["brandId"] == p[0] || brands[it["brandId"]]!!["slug"] == p[0] }.map(::modelOut) }
    on("GET /catalog/models/*") { modelDetail(models[p[0]] ?: notFound("Model")) }
    on("GET /catalog/search") {
      val ws = words(q["q"])
      models.values.filter { mo -> ws.all { it in "${mo["fullName"]} ${mo["nameFa"]}".lowercase() } }.take(q["limit"]?.toIntOrNull() ?: 40).map(::modelOut)
    }
    on("POST /catalog/custom") {
      // A model of the brand "other", found by name or made, with the variant of that storage and colour.
      val name = need("name").trim(); val gb = body.l("storageGb") ?: need("storageGb"); val color = need("colorName")
      val mo = models.values.find { it["brandId"] == "other" && it.s("name").equals(name, true) }
        ?: m("id" to newId("cm"), "brandId" to "other", "name" to name, "fullName" to name, "networks" to listOf(need("network"))).also(::addModel)
      val v = mo.a("variants").map { it as M }.find { it.l("storageGb") == gb && it.s("colorName").equals(color, true) }
        ?: m("id" to newId("cv"), "storageGb" to gb, "colorName" to color, "network" to need("network")).also { addVariant(mo, it) }
      modelDetail(mo).apply { put("variant", variantOut(mo, v)) }
    }

    // Own inventory, for the shop in x-shop-id
    fun Req.ownItem(id: Any?) = shop.let { s -> items[id]?.takeIf { it["shopId"] == s["id"] && it["status"] != "archived" } ?: notFound("Item") }
    on("POST /inventory") {
      val i = m("id" to newId("i"), "shopId" to shop["id"], "createdAt" to At(), "updatedAt" to At(), "lastVerifiedAt" to At(), "version" to 1, "status" to "active")
      applyItem(i, body); items[i.s("id")!!] = i
      itemOut(i, uid)
    }
    on("GET /inventory") { val s = shop; page(items.values.filter { it["shopId"] == s["id"] && it["status"] != "archived" }.sortedByDescending { it.t("createdAt") }.map { itemOut(it, uid) }, 100) }
    on("PATCH /inventory/*") {
      val i = ownItem(p[0])
      if (body.l("version") != i.l("version")) throw Http(409, "VERSION_CONFLICT", "The item changed since it was loaded")
      patch(i, body, emptyList()) { applyItem(i, body) }
      i["version"] = i.l("version")!! + 1; i["updatedAt"] = At()
      itemOut(i, uid)
    }
    on("DELETE /inventory/*") { ownItem(p[0]).putAll(m("status" to "archived", "updatedAt" to At())); ok }
    on("POST /inventory/bulk") {
      val status = when (body["action"]) { "activate" -> "active"; "pause" -> "paused"; else -> bad("VALIDATION", "action must be activate or pause") }
      val its = body.a("itemIds").map { ownItem(it) }
      its.forEach { it.putAll(m("status" to status, "updatedAt" to At(), "version" to it.l("version")!! + 1)) }
      m("updated" to its.size)
    }
    on("POST /inventory/verify") { val its = body.a("itemIds").map { ownItem(it) }; its.forEach { it["lastVerifiedAt"] = At() }; m("verified" to its.size) }

    on("POST /files") {
      // multipart/form-data: the bytes of the part named "file" (ISO-8859-1 keeps string and byte offsets equal).
      val s = String(raw, Charsets.ISO_8859_1)
      val b = "--" + h("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
      var at = s.indexOf(b); var f: Raw? = null
      while (at >= 0 && f == null) {
        val head = s.indexOf("\r\n\r\n", at).takeIf { it > 0 } ?: break
        val end = s.indexOf("\r\n$b", head).takeIf { it > 0 } ?: break
        val part = s.substring(at, head)
        if ("name=\"file\"" in part) f = Raw(Regex("(?i)content-type: *(\\S+)").find(part)?.groupValues?.get(1) ?: "application/octet-stream", raw.copyOfRange(head + 4, end))
        at = end + 2
      }
      val id = newId("f"); files[id] = f ?: bad("FILE_REQUIRED", "Multipart part \"file\" is missing")
      m("id" to id, "url" to fileUrl(id), "thumbnailUrl" to fileUrl(id), "contentType" to f.type, "size" to f.bytes.size, "kind" to q["kind"])
    }

    // Deals
    fun Req.buyable(): M {
      val i = items[need("itemId")]?.takeIf(::live) ?: notFound("Item")
      if (ownerOf(i["shopId"]) == uid) bad("OWN_ITEM", "That is your own item")
      if (avail(i) < (body.l("quantity") ?: 1) || (body.l("quantity") ?: 1) < 1) throw Http(409, "OUT_OF_STOCK", "Not enough stock")
      return i
    }
    on("POST /reservations") {
      val i = buyable()
      val r = m("id" to newId("r"), "itemId" to i["id"], "userId" to uid, "quantity" to (body.l("quantity") ?: 1), "until" to ago(-15 * MIN)).also { holds += it }
      r.pick("id", "itemId", "quantity").apply { put("expiresAt", r["until"]) }
    }
    on("POST /transactions") {
      val i = buyable()
      val price = body.l("proposedUnitPrice") ?: shownPrice(i) ?: bad("PRICE_REQUIRED", "Propose a unit price")
      val t = m("id" to newId("t"), "reference" to "D-$seq", "status" to "pending", "itemId" to i["id"], "buyerId" to uid, "buyerShopId" to myShop()?.get("id"),
        "sellerShopId" to i["shopId"], "quantity" to (body.l("quantity") ?: 1), "unitPrice" to price, "note" to body.s("message"), "createdAt" to At(), "updatedAt" to At())
      txs[t.s("id")!!] = t
      notify(ownerOf(i["shopId"]), "offer_received", "درخواست معامله جدید", "New deal request", "${modelOf(i)["fullName"]} × ${t["quantity"]} · $price", m("transactionId" to t["id"]))
      txOut(t, uid)
    }
    on("GET /transactions") {
      val role = q["role"] ?: "all"
      page(txs.values.filter { t ->
        val buyer = t["buyerId"] == uid; val seller = ownerOf(t["sellerShopId"]) == uid
        val live = t["status"] !in listOf("completed", "cancelled", "disputed")
        (if (role == "buyer") buyer else if (role == "seller") seller else buyer || seller) && (q["active"] ?: "$live") == "$live"
      }.sortedByDescending { it.t("updatedAt") }.map { txOut(it, uid) }, 50)
    }
    on("GET /transactions/*") { txOut(tx(p[0]), uid) }
    on("POST /transactions/*/transition") {
      // pending -> accepted (seller; holds the stock 30 min) | cancelled; accepted -> completed (takes the stock) | cancelled | disputed.
      val t = tx(p[0]); val to = need("to"); val from = t["status"]
      val seller = ownerOf(t["sellerShopId"]) == uid
      val allowed = when (to) { "accepted" -> from == "pending" && seller; "cancelled" -> from == "pending" || from == "accepted"; "completed", "disputed" -> from == "accepted"; else -> false }
      if (!allowed) throw Http(409, "INVALID_TRANSITION", "A $from deal cannot become $to")
      val i = items[t["itemId"]]!!; val qty = t.l("quantity")!!
      holds.removeIf { it["txId"] == t["id"] }
      if (to == "accepted") {
        if (avail(i) < qty) throw Http(409, "OUT_OF_STOCK", "Not enough stock")
        holds += m("txId" to t["id"], "itemId" to i["id"], "quantity" to qty, "until" to ago(-30 * MIN)); t["acceptedAt"] = At()
      }
      if (to == "completed") {
        i["quantityTotal"] = max(0, i.l("quantityTotal")!! - qty); i["updatedAt"] = At(); t["completedAt"] = At()
        if (i.l("quantityTotal") == 0L) i["status"] = "sold_out"
      }
      t["status"] = to; t["updatedAt"] = At()
      val other = if (seller) t.s("buyerId") else ownerOf(t["sellerShopId"])
      val what = "${modelOf(i)["fullName"]} · ${t["reference"]}"
      if (to == "accepted") notify(other, "offer_accepted", "درخواست معامله پذیرفته شد", "Deal request accepted", what, m("transactionId" to t["id"]))
      else notify(other, "transaction_status_changed", "وضعیت معامله: $to", "Deal status: $to", what, m("transactionId" to t["id"], "status" to to))
      txOut(t, uid)
    }

    // Chat
    on("GET /conversations") {
      m("items" to listedConvs(uid).sortedByDescending { it.t("lastAt") }.map { c ->
        val buyer = side(c, uid) == "b"
        m("id" to c["id"], "itemId" to c["itemId"], "unreadCount" to unread(c, uid), "lastMessageAt" to c["lastAt"], "lastMessage" to msgs.lastOrNull { it["convId"] == c["id"] }?.let { msgOut(it, uid) },
          "counterpart" to m("id" to if (buyer) c["shopId"] else (c["buyerShopId"] ?: c["buyerId"]), "shopName" to if (buyer) partyName(null, c["shopId"]) else partyName(c["buyerId"], c["buyerShopId"])))
      })
    }
    on("POST /conversations") {
      val s = shops[need("shopId")]?.takeIf { it["closed"] != true } ?: notFound("Shop")
      if (s["ownerId"] == uid) bad("OWN_SHOP", "That is your own shop")
      val c = convs.values.find { it["buyerId"] == uid && it["shopId"] == s["id"] }
        ?: m("id" to newId("c"), "buyerId" to uid, "buyerShopId" to myShop()?.get("id"), "shopId" to s["id"]).also { convs[it.s("id")!!] = it }
      body["itemId"]?.let { c["itemId"] = it }
      post(c, need("body"), null)
      c.pick("id", "shopId", "itemId")
    }
    on("GET /conversations/unread-count") { m("count" to listedConvs(uid).sumOf { unread(it, uid) }) }
    on("DELETE /conversations/*") { conv(p[0]).let { it["hidden_${side(it, uid)}"] = true }; ok }
    on("GET /conversations/*/messages") { val c = conv(p[0]); m("items" to msgs.filter { it["convId"] == c["id"] }.takeLast(q["limit"]?.toIntOrNull() ?: 50).map { msgOut(it, uid) }) }
    on("POST /conversations/*/messages") { msgOut(post(conv(p[0]), body.s("body").orEmpty(), body.s("imageFileId")), uid) }
    fun Req.ownMsg() = conv(p[0]).let { c -> msgs.find { it["id"] == p[1] && it["convId"] == c["id"] && it["side"] == side(c, uid) && it["deleted"] != true } ?: notFound("Message") }
    on("PATCH /conversations/*/messages/*") { msgOut(ownMsg().apply { put("body", need("body")); put("editedAt", At()) }, uid) }
    on("DELETE /conversations/*/messages/*") { ownMsg()["deleted"] = true; ok }
    on("POST /conversations/*/read") { val c = conv(p[0]); c["read_${side(c, uid)}"] = seq; ok }

    // Notifications and alerts
    fun Req.mine() = notes.filter { it["userId"] == uid }.reversed()
    fun Req.out(ns: List<M>) = m("items" to ns.map { it.pick("id", "type", "title", "body", "data", "createdAt", "readAt") })
    on("GET /notifications") { out(mine()) }
    on("GET /notifications/push") { out(mine().filter { it["readAt"] == null }.take(20)) }
    on("GET /notifications/unread-count") { m("count" to mine().count { it["readAt"] == null }) }
    on("POST /notifications/read") {
      val ids = body.a("ids").map { "$it" }
      val hit = mine().filter { it["readAt"] == null && (ids.isEmpty() || it["id"] in ids) }
      hit.forEach { it["readAt"] = At() }; m("updated" to hit.size)
    }
    // Alerts: the listings that now match the caller's open buy requests.
    on("GET /alerts") { m("items" to buyReqs.values.filter { it["userId"] == uid && brStatus(it) != "expired" }.flatMap { r -> brMatches(r).map { itemOut(it, uid) + ("buyRequestId" to r["id"]) } }) }

    // Buy requests
    on("GET /buy-requests") {
      val own = q["scope"] == "own"
      m("items" to buyReqs.values.filter { if (own) it["userId"] == uid else it["userId"] != uid && it["isPublic"] == true && brStatus(it) != "expired" }
        .reversed().map { brOut(it, uid) })
    }
    on("POST /buy-requests") {
      val r = m("id" to newId("br"), "userId" to uid, "isPublic" to true, "createdAt" to At(), "expiresAt" to ago(-(body.l("ttlHours") ?: 72) * 60 * MIN))
      patch(r, body, buyRequestKeys, ::checkBuyRequest)
      buyReqs[r.s("id")!!] = r; brOut(r, uid)
    }
    fun Req.ownRequest() = buyReqs[p[0]]?.takeIf { it["userId"] == uid } ?: notFound("Buy request")
    on("PATCH /buy-requests/*") { val r = ownRequest(); patch(r, body, buyRequestKeys, ::checkBuyRequest); brOut(r, uid) }
    on("DELETE /buy-requests/*") { buyReqs.remove(ownRequest()["id"]); ok }

    // Account
    on("PATCH /users/me") {
      patch(me, body.mapValuesTo(m()) { it.value.takeIf { v -> v != "" } }, listOf("displayName", "email", "nationalId", "locale")) {
        if (it["email"]?.toString()?.contains('@') == false) bad("INVALID_EMAIL", "Not an email address")
      }
      meOut(me)["user"]
    }
    on("GET /users/me/preferences") { me["prefs"] }
    on("PATCH /users/me/preferences") { me.o("prefs")!!.apply { putAll(body) } }
    on("PATCH /users/me/roles") { me["roles"] = body.a("roles").ifEmpty { bad("VALIDATION", "roles is required") }; meOut(me)["user"] }
    on("POST /users/me/security/otp") { m("challengeId" to challenge(me.s("phone")!!)) }
    on("POST /users/me/password") { security(); me["password"] = need("newPassword"); ok }
    on("POST /users/me/password/clear") { security(); me.remove("password"); ok }
    // Phone change: a code to the current number, then a token that binds the code sent to the new one.
    on("POST /users/me/phone/start") { m("challengeId" to challenge(me.s("phone")!!)) }
    on("POST /users/me/phone/confirm-current") { passChallenge(me.s("phone")); m("phoneChangeToken" to token().also { phoneChanges[it] = m("userId" to uid) }) }
    fun Req.phoneChange() = phoneChanges[need("phoneChangeToken")]?.takeIf { it["userId"] == uid } ?: bad("INVALID_TOKEN", "Unknown phoneChangeToken")
    fun free(phone: String?) = phone?.also { if (userByPhone(it) != null) throw Http(409, "PHONE_TAKEN", "That number already has an account") }
    on("POST /users/me/phone/request-new") {
      val phone = free(phoneKey(body.s("phone")) ?: bad("INVALID_PHONE", "Not a mobile number"))!!
      phoneChange()["phone"] = phone
      m("challengeId" to challenge(phone), "phoneChangeToken" to body["phoneChangeToken"])
    }
    on("POST /users/me/phone/confirm-new") {
      me["phone"] = free(passChallenge(phoneChange().s("phone") ?: bad("INVALID_TOKEN", "Request the new number first")))
      phoneChanges.remove(body["phoneChangeToken"])
      meOut(me)
    }
    on("POST /users/me/delete") {
      passChallenge(me.s("phone"))
      shops.values.filter { it["ownerId"] == uid }.forEach { it["closed"] = true }
      users.remove(uid); sessions.removeIf { it.userId == uid }; ok
    }

    // Shops
    val shopKeys = listOf("name", "type", "cityId", "address", "description", "secondaryPhone", "secondaryPhonePublic", "landline", "telegram", "instagram", "location", "locationPrecision")
    val checkShop = { s: M ->
      if (s.s("name") == null) bad("VALIDATION", "name is required")
      if (s.s("cityId") !in cities) bad("INVALID_CITY", "Unknown cityId")
    }
    on("POST /shops") {
      val s = m("id" to newId("s"), "ownerId" to uid, "verificationStatus" to "pending", "createdAt" to At())
      patch(s, body, shopKeys, checkShop)
      val base = s.s("name")!!.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "shop" }
      s["slug"] = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { slug -> shops.values.none { it["slug"] == slug } }
      s["branches"] = mutableListOf(m("id" to newId("br"), "name" to s["name"], "isDefault" to true))
      shops[s.s("id")!!] = s
      shopOut(s, owner = true)
    }
    on("GET /shops/me") { shopOut(shop, owner = true) }
    on("PATCH /shops/me") { patch(shop, body, shopKeys, checkShop); shopOut(shop, owner = true) }
    on("DELETE /shops/me") { shop["closed"] = true; ok }
    on("POST /shops/me/transfer") {
      val to = userByPhone(phoneKey(body.s("phone")))?.takeIf { it["id"] != uid } ?: throw Http(404, "USER_NOT_FOUND", "No other account has that number")
      shop["ownerId"] = to["id"]; ok
    }
    fun Req.branches() = shop.a("branches")
    on("GET /shops/me/branches") { m("items" to branches()) }
    on("POST /shops/me/branches") { m("id" to newId("br"), "name" to need("name"), "isDefault" to false).also { branches() += it } }
    on("DELETE /shops/me/branches/*") { if (!branches().removeIf { (it as M)["id"] == p[0] }) notFound("Branch"); ok }

    // Support
    on("GET /support/tickets") { m("items" to tickets.filter { it["userId"] == uid }.reversed().map { it - "userId" }) }
    on("POST /support/tickets") { m("id" to newId("tk"), "userId" to uid, "subject" to need("subject"), "body" to need("body"), "status" to "open", "createdAt" to At()).also { tickets += it } - "userId" }
  }
}
