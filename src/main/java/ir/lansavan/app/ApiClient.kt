/*
 * Wraps OkHttp to call a JSON API under "<apiBase>/api/v1", returning kotlinx JsonElement trees
 * and turning non-2xx answers into ApiException with the server's code and message. Every call
 * passes through HeaderInterceptor, which adds language, platform, bearer token and shop id from
 * SessionStore unless the request carries the x-skip-auth marker. On a 401 the interceptor calls
 * refreshAccess and replays the request once. refreshAccess itself goes through request with
 * skipAuth, and the interceptor recognises its path, so a 401 on refresh is never retried. The
 * top-level extensions read paged lists and loosely typed scalars out of the returned trees.
 */
package ir.lansavan.app

import ir.lansavan.app.ui.LansavanUi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

/** API client. مسیر نسبی "/..." → /api/v1/... */
class ApiClient(
  private val session: SessionStore,
  private val extraHeaders: () -> Map<String, String> = { emptyMap() },
) {
  // Lenient parser that ignores unknown keys and accepts unquoted strings; it is public so callers
  // can decode responses with the same settings.
  val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false; encodeDefaults = true }
  private val jsonMedia = "application/json; charset=utf-8".toMediaType()

  // Single client shared by all calls, including the refresh call, so every request goes through
  // HeaderInterceptor.
  private val client = OkHttpClient.Builder()
    .connectTimeout(20, TimeUnit.SECONDS)
    .readTimeout(30, TimeUnit.SECONDS)
    .addInterceptor(HeaderInterceptor())
    .build()

  // Inner class so it can read session and extraHeaders and call refreshAccess on the enclosing
  // client.
  private inner class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
      val req = chain.request()
      // x-skip-auth is a local marker: it is read here and removed below, so it is never sent to
      // the server.
      val skip = req.header("x-skip-auth") == "1"
      val b = req.newBuilder()
        .removeHeader("x-skip-auth")
        .header("Accept", "application/json")
        .header("Accept-Language", if (LansavanUi.isFa) "fa-IR" else "en")
        .header("x-lansavan-platform", "android")
      // Public calls carry no Authorization or x-shop-id even when a session exists.
      if (!skip) {
        session.accessToken?.let { b.header("Authorization", "Bearer $it") }
        session.shopId?.let { b.header("x-shop-id", it) }
      }
      // extraHeaders is applied last, and header() replaces existing values, so a key it returns
      // overrides anything set above, including Authorization.
      extraHeaders().forEach { (k, v) -> b.header(k, v) }
      val res = chain.proceed(b.build())
      // 401 → بازچرخانیِ توکن + یک بار تکرار؛ اگر بازچرخانی نشد، همان درخواست دوباره فرستاده می‌شود.
      val isRefresh = req.url.encodedPath.endsWith("/auth/refresh")
      // A request that already carries x-retry=1 is never sent through refresh again.
      val alreadyRetried = req.header("x-retry") == "1"
      // Refresh only for authenticated requests that got 401, excluding the refresh call itself,
      // which would otherwise call refreshAccess from inside refreshAccess.
      if (!skip && res.code == 401 && !isRefresh && !alreadyRetried) {
        // The discarded 401 response is closed before proceeding again so its body and connection
        // are released.
        res.close()
        if (refreshAccess()) {
          // Headers are rebuilt from the original request so the replay carries the access token
          // that refreshAccess has just stored.
          val retry = req.newBuilder()
            .header("Accept", "application/json")
            .header("Accept-Language", if (LansavanUi.isFa) "fa-IR" else "en")
            .header("x-lansavan-platform", "android")
            .header("x-retry", "1")
          session.accessToken?.let { retry.header("Authorization", "Bearer $it") }
          session.shopId?.let { retry.header("x-shop-id", it) }
          extraHeaders().forEach { (k, v) -> retry.header(k, v) }
          return chain.proceed(retry.build())
        }
        return chain.proceed(b.build())
      }
      return res
    }
  }

  /**
   * در هر لحظه فقط یک refresh اجرا می‌شود (@Synchronized).
   */
  @Synchronized
  fun refreshAccess(): Boolean {
    // With no stored refresh token there is nothing to exchange, so the interceptor falls through
    // to resending the request.
    val rt = session.refreshToken ?: return false
    return try {
      val body = buildJsonObject { put("refreshToken", rt) }
      // skipAuth keeps the expired access token off this call, and the interceptor's isRefresh
      // check stops a 401 here from triggering another refresh.
      val r = request("POST", "/auth/refresh", body, emptyMap(), skipAuth = true).jsonObject
      val access = r["accessToken"]?.jsonPrimitive?.content
      // The server may omit a new refresh token; in that case null is passed to setTokens.
      val refresh = r["refreshToken"]?.jsonPrimitive?.contentOrNull
      if (!access.isNullOrBlank()) {
        session.setTokens(access, refresh); true
      } else false
    } catch (_: Exception) { false }
  }

  private fun buildUrl(path: String, query: Map<String, String> = emptyMap()): String {
    val base = session.apiBase.trimEnd('/')
    val sb = StringBuilder(base + "/api/v1" + path)
    val q = query.filterValues { it.isNotBlank() }
    if (q.isNotEmpty()) {
      sb.append('?')
      sb.append(q.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" })
    }
    return sb.toString()
  }

  // Runs synchronously on the caller's thread, and use closes the response on every path.
  private fun execute(builder: Request.Builder, skipAuth: Boolean = false): JsonElement {
    if (skipAuth) builder.header("x-skip-auth", "1")
    client.newCall(builder.build()).execute().use { res ->
      val text = res.body?.string().orEmpty()
      // An empty body, such as a 204, yields {} rather than a parse error; so does a non-JSON body of an
      // error answer (an HTML error page), which still becomes an ApiException with its status.
      val jsonEl = if (text.isBlank()) JsonObject(emptyMap()) else runCatching { json.parseToJsonElement(text) }
        .getOrElse { if (res.isSuccessful) throw it else JsonObject(emptyMap()) }
      // Falls back to code "ERROR" and a Persian network-error message containing the status when
      // the body has no code or message.
      if (!res.isSuccessful) {
        val obj = jsonEl as? JsonObject
        throw ApiException(
          res.code,
          obj?.get("code")?.jsonPrimitive?.contentOrNull ?: "ERROR",
          obj?.get("message")?.jsonPrimitive?.contentOrNull ?: "خطای شبکه (${res.code})",
        )
      }
      return jsonEl
    }
  }

  // GET and DELETE send no body. Every other method sends the JSON body, or "{}" when it is null,
  // so post(path) sends "{}".
  private fun request(method: String, path: String, body: JsonObject?, query: Map<String, String>, skipAuth: Boolean): JsonElement {
    val b = Request.Builder().url(buildUrl(path, query))
    val jsonBody = body?.toString()
    when (method) {
      "GET" -> b.get()
      "DELETE" -> b.delete()
      else -> b.method(method, (jsonBody ?: "{}").toRequestBody(jsonMedia))
    }
    return execute(b, skipAuth)
  }

  // get and getPublic differ only in skipAuth.
  fun get(path: String, query: Map<String, String> = emptyMap()): JsonElement = request("GET", path, null, query, false)
  fun getPublic(path: String, query: Map<String, String> = emptyMap()): JsonElement = request("GET", path, null, query, true)
  fun post(path: String, body: JsonObject? = null): JsonElement = request("POST", path, body, emptyMap(), false)
  fun patch(path: String, body: JsonObject): JsonElement = request("PATCH", path, body, emptyMap(), false)
  fun delete(path: String): JsonElement = request("DELETE", path, null, emptyMap(), false)

  /** آپلود multipart. */
  fun postMultipart(path: String, bytes: ByteArray, filename: String = "photo.jpg", query: Map<String, String> = emptyMap()): JsonElement {
    // The part is always named "file" and typed image/jpeg, whatever filename says.
    val body = MultipartBody.Builder().setType(MultipartBody.FORM)
      .addFormDataPart("file", filename, bytes.toRequestBody("image/jpeg".toMediaType()))
      .build()
    val b = okhttp3.Request.Builder().url(buildUrl(path, query)).post(body)
    // Default skipAuth=false, so uploads carry the token and shop id.
    return execute(b)
  }

  /**
   * دانلود فایل با گزارش پیشرفت. GET با شمارش بایت‌ها.
   * هدر x-skip-auth (عمومی). خطا → ApiException.
   */
  fun downloadToFile(pathOrUrl: String, dest: java.io.File, onProgress: (done: Long, total: Long) -> Unit) {
    dest.parentFile?.mkdirs()
    if (dest.exists()) dest.delete()
    // Absolute http(s) URLs are used as given; anything else is resolved like an API path.
    val url = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl else buildUrl(pathOrUrl)
    // Always sent without token or shop id, even for API paths.
    val req = Request.Builder().url(url).get().header("x-skip-auth", "1").build()
    // The derived client keeps the interceptor and connection pool, but each read may wait up to
    // five minutes.
    val downloadClient = client.newBuilder().readTimeout(5, java.util.concurrent.TimeUnit.MINUTES).writeTimeout(5, java.util.concurrent.TimeUnit.MINUTES).build()
    downloadClient.newCall(req).execute().use { res ->
      if (!res.isSuccessful) throw ApiException(res.code, "ERROR", "دانلود ناموفق (${res.code})")
      val body = res.body ?: throw ApiException(res.code, "ERROR", "دانلود ناموفق")
      // total can be -1, and that value is passed unchanged to onProgress.
      val total = body.contentLength() // -1 اگر نامشخص
      java.io.FileOutputStream(dest).use { out ->
        val input = body.byteStream()
        val buf = ByteArray(64 * 1024)
        var done = 0L
        while (true) {
          val n = input.read(buf); if (n < 0) break
          out.write(buf, 0, n); done += n
          // Called once per chunk of up to 64 KiB on the calling thread; for a 150 KiB body, done
          // reads 65536, 131072, 153600.
          onProgress(done, total)
        }
      }
    }
  }
}

/** List endpoints may return either a bare array or
 *  `{ items, page, pageSize, total, totalPages }`. Accept both.
 */
internal fun JsonElement.asList(): List<JsonObject> = when (this) {
    is JsonArray -> filterIsInstance<JsonObject>()
    is JsonObject -> get("items")?.jsonArray?.filterIsInstance<JsonObject>() ?: emptyList()
    is JsonPrimitive -> emptyList()
}

/**
 * Missing fields are derived: for three items with total=25 and pageSize=10 and no totalPages,
 * totalPages is (25+9)/10 = 3 and page is 1.
 */
internal fun JsonElement.asPage(): PageResult = if (this is JsonObject) {
    val items = get("items")?.jsonArray?.filterIsInstance<JsonObject>() ?: emptyList()
    // contentOrNull plus toIntOrNull accepts both 2 and "2"; anything unparsable takes the
    // default.
    val page = (get("page") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 1
    val pageSize = (get("pageSize") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: items.size
    val total = (get("total") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: items.size
    val totalPages = (get("totalPages") as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
        ?: if (pageSize > 0) maxOf(1, (total + pageSize - 1) / pageSize) else 1
    PageResult(items, page, pageSize, total, totalPages)
} else {
    // A bare array becomes a single page holding all its objects; a primitive becomes an empty
    // page.
    val list = asList()
    PageResult(list, 1, list.size, list.size, 1)
}

// Tiny JSON accessors.
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
/**
 * Accepts numbers and numeric strings alike; a fractional value such as 12.5 gives null.
 */
internal fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
/**
 * toInt keeps only the low 32 bits, so 4294967297 becomes 1.
 */
internal fun JsonObject.int_(key: String): Int? = long_(key)?.toInt()
/**
 * contentOrNull turns JSON null into null; both 3.5 and "3.5" parse.
 */
internal fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
/**
 * Returns (lat, lng) only when the object and both coordinates are present; otherwise null.
 */
internal fun JsonObject.point(key: String = "location"): Pair<Double, Double>? {
    val p = obj(key) ?: return null
    val lat = p.num("lat") ?: return null
    val lng = p.num("lng") ?: return null
    return lat to lng
}

/** Coerce a JSON scalar into a real Boolean. Accepts JSON booleans as well as
 *  "true"/"false" strings in any case. */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { p ->
    p.booleanOrNull ?: when (p.contentOrNull?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

// The same accessors in the other written forms: str(obj, "k"), obj.int("k") / obj.long("k").
internal fun JsonObject.int(key: String): Int? = int_(key)
internal fun JsonObject.long(key: String): Long? = long_(key)
/**
 * Without JvmName, these plain functions would compile to the same static JVM signature as the
 * extension functions of the same name in this file.
 */
@JvmName("strOf") internal fun str(o: JsonObject, key: String) = o.str(key)
@JvmName("objOf") internal fun obj(o: JsonObject, key: String) = o.obj(key)
@JvmName("arrOf") internal fun arr(o: JsonObject, key: String) = o.arr(key)
@JvmName("numOf") internal fun num(o: JsonObject, key: String) = o.num(key)
@JvmName("boolOf") internal fun bool(o: JsonObject, key: String) = o.bool(key)
@JvmName("longOf") internal fun long_(o: JsonObject, key: String) = o.long_(key)
@JvmName("intOf") internal fun int_(o: JsonObject, key: String) = o.int_(key)
/**
 * long and long_ (and int and int_) take the same parameters, so each needs its own JVM name.
 */
@JvmName("longOf2") internal fun long(o: JsonObject, key: String) = o.long_(key)
@JvmName("intOf2") internal fun int(o: JsonObject, key: String) = o.int_(key)
@JvmName("asListOf") internal fun asList(e: JsonElement) = e.asList()
@JvmName("asPageOf") internal fun asPage(e: JsonElement) = e.asPage()
