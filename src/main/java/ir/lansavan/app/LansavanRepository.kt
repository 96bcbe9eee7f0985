/*
 * Wraps the app's server API behind suspend calls and builds the JSON body for creating or editing
 * a stock item. Every repository call runs its blocking ApiClient work on the IO dispatcher
 * through io and returns raw JsonObjects, lists or a PageResult for the UI to read. SessionStore
 * is the shared state: sign-in, restore, phone change, shop creation and refreshMe write the user,
 * shops and tokens into it, while logout and account deletion clear it. Many changes to profile,
 * shop, roles or inventory are followed by refreshMe, so the session mirrors the server's view of
 * the user. Phone change and password or account changes are multi-step: the caller carries the
 * challengeId and phoneChangeToken from one call into the next.
 */
package ir.lansavan.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import android.content.Context
import ir.lansavan.app.ui.t
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.putJsonArray

/** بدنهٔ JSON ایجاد یا ویرایش یک کالای موجودی. */
fun inventoryPayload(
    variantId: String, condition: String, qty: Int, wholesale: Long?, retail: Long?,
    purchase: Long?, purchasePublic: Boolean, hideWholesale: Boolean = false,
    retailPublic: Boolean = true,
    warrantyType: String, warrantyMonths: Int?, registration: String,
    grade: String?, battery: Int?, cycles: Int?, regionCode: String?,
    notes: String?, imageIds: List<String>, simConfig: String?,
    /** نسخه در حالت ویرایش. null در ایجاد. */
    version: Int? = null,
): JsonObject = buildJsonObject {
    // quantityTotal takes qty as given, and the currency is fixed to IRT for every payload, create
    // or edit.
    put("variantId", variantId); put("condition", condition); put("quantityTotal", qty)
    put("currency", "IRT")
    // ویرایش: version بدون status.
    // ایجاد: status/activationStatus پیش‌فرض.
    if (version != null) {
        // A non-null version is the only thing that makes this an edit body, and then neither
        // status field is sent.
        put("version", version)
    } else {
        put("status", "active"); put("activationStatus", "unknown")
    }
    put("warrantyType", warrantyType)
    put("registrationStatus", registration)
    // Both price-visibility flags are always sent, even when the matching price is null.
    put("purchasePricePublic", purchasePublic)
    put("retailPricePublic", retailPublic)
    // «قفل قیمت عمده» = hidden.
    put("wholesaleVisibility",
        if (hideWholesale) "hidden" else "all_verified")
    // Null prices and a null warranty length are left out of the body, not sent as JSON null.
    wholesale?.let { put("wholesalePrice", it) }
    retail?.let { put("retailPrice", it) }
    purchase?.let { put("purchasePrice", it) }
    warrantyMonths?.let { put("warrantyMonths", it) }
    // نو ⇒ نمرهٔ کالا ارسال نمی‌شود.
    if (!grade.isNullOrBlank() && condition != "new") put("grade", grade)
    // Blank strings count as absent, so a region code of only spaces sends no regionCode key.
    if (!regionCode.isNullOrBlank()) put("regionCode", regionCode)
    if (!notes.isNullOrBlank()) put("notes", notes)
    if (!simConfig.isNullOrBlank()) put("simConfig", simConfig)
    // The image array is only added when at least one id is given, so an item with no photos has
    // no imageFileIds key.
    if (imageIds.isNotEmpty()) put("imageFileIds", buildJsonArray { imageIds.forEach { add(JsonPrimitive(it)) } })
    // Every condition other than "new" gets a usedDetails object, even an empty one; for example
    // condition "used", battery 87 and cycles null give {"batteryHealth":87}, and both null give
    // {}.
    if (condition != "new") putJsonObject("usedDetails") {
        battery?.let { put("batteryHealth", it) }
        cycles?.let { put("cycleCount", it) }
    }
}

/**
 * One instance ties ApiClient to SessionStore; appContext is optional and only used to build the
 * device label sent at sign-in.
 */
class LansavanRepository(
    private val api: ApiClient,
    private val session: SessionStore,
    private val appContext: Context? = null,
) {
    /**
     * The store's own flow is exposed, so collectors see every applyAuth and clear made by this
     * class.
     */
    val sessionState: StateFlow<Session> = session.state

    fun apiBase(): String = session.apiBase

    /**
     * The base address lives only in the session store; this class keeps no copy of it.
     */
    fun setApiBase(url: String) {
        session.setApiBase(url)
    }

    /** Capabilities from the last platform fetch; defaults until the first one succeeds. */
    @Volatile var lastCapabilities: PlatformCapabilities = PlatformCapabilities()
        private set

    /**
     * The block is a plain lambda, so blocking ApiClient calls and refreshMe can run inside it;
     * any exception it throws reaches the caller unchanged.
     */
    private suspend fun <T> io(block: () -> T): T =
        withContext(Dispatchers.IO) { block() }

    /** App start: surface cached session, then validate and refresh it. */
    suspend fun restore() {
        // Marked ready before any network call, so the cached session is usable at once, including
        // on an offline start.
        session.markReady()
        try {
            io {
                // With neither token stored there is nothing to check, and the signed-out session
                // stays as it is.
                if (session.refreshToken == null && session.accessToken == null) return@io
                // With only a refresh token held, a new access token is fetched first; if that
                // throws, the outer catch decides what happens.
                if (session.accessToken == null) api.refreshAccess()
                // Checked again because the refresh above may have left no access token.
                if (session.accessToken != null) {
                    val me = api.get("/auth/me").jsonObject
                    // The user is read from a nested "user" key when present, otherwise the whole
                    // response is used as the user.
                    val user = me["user"]?.jsonObject ?: me
                    val shops = me["shops"] as? JsonArray ?: JsonArray(emptyList())
                    // The token is read once more so applyAuth never gets a null; if it is gone,
                    // the restore stops without updating.
                    val token = session.accessToken ?: return@io
                    // Null is passed for isNewUser because a restore is not a fresh sign-in.
                    session.applyAuth(token, session.refreshToken, user, shops, null)
                    // A failure loading appearance preferences is swallowed so it cannot undo the
                    // session already applied.
                    try { session.applyAppearance(api.get("/users/me/preferences").jsonObject) } catch (_: Exception) {}
                }
            }
        } catch (e: ApiException) {
            // Only a 401 clears the session; any other HTTP error keeps the cached sign-in.
            if (e.status == 401) session.clear()
        } catch (_: Exception) { /* offline cold start tolerated */ }
    }

    // ── Platform ────────────────────────────────────────────────────────────

    suspend fun platformCapabilities(): PlatformCapabilities = io {
        // The result is stored before it is returned, so a failed fetch leaves the previous
        // capabilities in place.
        val json = api.getPublic("/platform/capabilities").jsonObject
        lastCapabilities = PlatformCapabilities.from(json)
        lastCapabilities
    }

    /** Device label sent with a new session; "Android" when there is no context. */
    private fun deviceName(): String =
        appContext?.let { deviceFingerprint(it) } ?: "Android"

    // ── Auth ────────────────────────────────────────────────────────────────

    suspend fun requestOtp(phone: String): String = io {
        // The purpose is always "login"; account-security codes use requestSecurityOtp instead.
        val body = buildJsonObject { put("phone", phone); put("purpose", "login") }
        // The returned challengeId is what verifyOtp needs; a response without one becomes a 400
        // error.
        api.post("/auth/otp/request", body).jsonObject.str("challengeId")
            ?: throw ApiException(400, "ERROR", t("کد ارسال نشد.", "The code was not sent."))
    }

    suspend fun verifyOtp(challengeId: String, code: String) = io {
        // deviceName is sent so the server can label the new session.
        val body = buildJsonObject { put("challengeId", challengeId); put("code", code); put("deviceName", deviceName()) }
        applyAuthResult(api.post("/auth/otp/verify", body).jsonObject)
    }

    suspend fun loginPassword(phone: String, password: String) = io {
        val body = buildJsonObject { put("phone", phone); put("password", password); put("deviceName", deviceName()) }
        // Both sign-in paths share applyAuthResult, so they succeed or fail in the same way.
        applyAuthResult(api.post("/auth/password/login", body).jsonObject)
    }

    private fun applyAuthResult(res: JsonObject) {
        // Only kind "authenticated" signs in; every other kind throws, using the server's message
        // when one is given.
        when (res.str("kind")) {
            "authenticated" -> {
                // A response that says authenticated but has no access token is treated as an
                // invalid sign-in.
                val access = res.str("accessToken") ?: throw ApiException(401, "TOKEN_INVALID", t("ورود نامعتبر.", "Sign-in was invalid."))
                // A missing refresh token is passed as null, and missing shops become an empty
                // array.
                session.applyAuth(
                    access,
                    res.str("refreshToken"),
                    res.obj("user") ?: throw ApiException(401, "ERROR", t("کاربر برنگشت.", "User payload missing.")),
                    res.arr("shops") ?: JsonArray(emptyList()),
                    res.bool("isNewUser"),
                )
            }
            // MFA-protected accounts whose challenge can only be answered on the web.
            "mfa_required" -> throw ApiException(401, "MFA_REQUIRED", t(
                "ورود این حساب نیاز به تأیید دو مرحله‌ای دارد. از وب استفاده کنید.",
                "This account needs two-factor authentication. Use the web app."))
            else -> throw ApiException(401, "ERROR", res.str("message") ?: t("ورود ناموفق.", "Sign-in failed."))
        }
    }

    suspend fun logout() {
        // The server logout is best effort; its failure is ignored so sign-out still works
        // offline.
        try { io { api.post("/auth/logout", buildJsonObject {}) } } catch (_: Exception) {}
        // The local session is cleared whether or not the server call succeeded.
        session.clear()
    }

    // ── Reads ───────────────────────────────────────────────────────────────

    suspend fun searchInventory(
        filter: InventorySearchFilter,
        page: Int = 1,
        pageSize: Int = 80,
    ): PageResult = io {
        // Null entries are dropped before the map is sent; for example q "  ", cityIds ["1","2"]
        // and all other filters null send q-less params cityIds=1,2, page=1, pageSize=80 and
        // sort=newest.
        asPage(
            api.get(
                "/search/inventory",
                mapOf(
                    "q" to filter.q.ifBlank { null },
                    // Comma separated; omitted when empty.
                    "cityIds" to filter.cityIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    "condition" to filter.condition,
                    "minPrice" to filter.minPrice?.toString(),
                    "maxPrice" to filter.maxPrice?.toString(),
                    "storageGb" to filter.storageGb?.toString(),
                    "warrantyType" to filter.warrantyType,
                    "registrationStatus" to filter.registrationStatus,
                    "modelIds" to filter.modelIds.takeIf { it.isNotEmpty() }?.joinToString(","),
                    "page" to page.toString(),
                    "pageSize" to pageSize.toString(),
                    "sort" to filter.sort,
                ).mapNotNull { (k, v) -> v?.let { k to it } }.toMap(),
            ),
        )
    }

    suspend fun listing(id: String): JsonObject = io {
        api.get("/listings/$id").jsonObject
    }

    suspend fun cities(): List<JsonObject> = io {
        // The city list is put in order by sortIranCities before it is returned.
        asList(api.get("/cities")).sortIranCities()
    }

    // ── Chat ────────────────────────────────────────────────────────────────

    suspend fun conversations(): List<JsonObject> = io {
        asList(api.get("/conversations"))
    }

    suspend fun messages(id: String): List<JsonObject> = io {
        // Only a limit of 50 is sent; no cursor or page is passed.
        asList(api.get("/conversations/$id/messages", mapOf("limit" to "50")))
    }

    suspend fun sendMessage(id: String, body: String, imageFileId: String? = null): JsonElement = io {
        api.post(
            "/conversations/$id/messages",
            buildJsonObject {
                put("body", body)
                // The image key is added only when an image was uploaded, so a text-only message
                // has no imageFileId key.
                if (imageFileId != null) put("imageFileId", imageFileId)
            },
        )
    }

    suspend fun startConversation(shopId: String, itemId: String?, body: String): String = io {
        val res = api.post(
            "/conversations",
            buildJsonObject {
                put("shopId", shopId)
                // itemId links the new conversation to a listing when given; without it only the
                // shop is sent.
                if (itemId != null) put("itemId", itemId)
                put("body", body)
            },
        ).jsonObject
        // The new conversation's id is returned; a response without one becomes a 400 error.
        res.str("id") ?: throw ApiException(400, "ERROR", "گفتگو ساخته نشد.")
    }

    suspend fun hideConversation(id: String): JsonElement = io {
        // Hiding a conversation is a DELETE on the conversation itself.
        api.delete("/conversations/$id")
    }

    suspend fun deleteMessage(conversationId: String, messageId: String): JsonElement = io {
        api.delete("/conversations/$conversationId/messages/$messageId")
    }

    suspend fun editMessage(conversationId: String, messageId: String, body: String): JsonElement = io {
        api.patch("/conversations/$conversationId/messages/$messageId", buildJsonObject { put("body", body) })
    }

    // ── Transactions / deals ────────────────────────────────────────────────

    suspend fun transactions(active: Boolean? = null, page: Int = 1, pageSize: Int = 50): PageResult = io {
        asPage(
            api.get(
                "/transactions",
                buildMap {
                    // The role is always "all", so the list holds both sides of the user's deals.
                    put("role", "all")
                    put("page", page.toString())
                    put("pageSize", pageSize.toString())
                    // active is tri-state: null leaves the filter off, true or false send "true"
                    // or "false".
                    if (active != null) put("active", if (active) "true" else "false")
                },
            ),
        )
    }

    suspend fun buyRequests(scope: String): List<JsonObject> = io {
        asList(api.get("/buy-requests", mapOf("scope" to scope)))
    }

    // ── Market / directory / people ────────────────────────────────────────

    suspend fun market(): JsonObject = io {
        api.get("/market").jsonObject
    }

    suspend fun dealers(q: String = "", page: Int = 1, pageSize: Int = 50): PageResult = io {
        asPage(
            api.get(
                "/dealers",
                buildMap {
                    put("page", page.toString())
                    put("pageSize", pageSize.toString())
                    // Dealers are always sorted by distance; the search text is added only when it
                    // is not blank.
                    put("sort", "distance")
                    if (q.isNotBlank()) put("q", q)
                },
            ),
        )
    }

    suspend fun dealer(slug: String): JsonObject = io {
        api.get("/dealers/$slug").jsonObject
    }

    suspend fun dealerInventory(shopId: String, page: Int = 1, pageSize: Int = 80): PageResult = io {
        // The shop's stock comes from the general search endpoint, scoped by shopId and sorted by
        // freshness.
        asPage(
            api.get(
                "/search/inventory",
                mapOf("shopId" to shopId, "page" to page.toString(), "pageSize" to pageSize.toString(), "sort" to "freshness"),
            ),
        )
    }

    // ── Alerts / notifications / tape ──────────────────────────────────────

    suspend fun alerts(): List<JsonObject> = io {
        asList(api.get("/alerts"))
    }

    suspend fun notifications(): List<JsonObject> = io {
        asList(api.get("/notifications"))
    }

    suspend fun pushInbox(): List<JsonObject> = io {
        asList(api.get("/notifications/push"))
    }

    suspend fun liveTape(): List<JsonObject> = io {
        // getPublic is used here, as for platform capabilities and the release manifest.
        asList(api.getPublic("/public/live-tape"))
    }

    // ── Catalog (model picker for listing) ──────────────────────────────────

    suspend fun catalogSearch(q: String): List<JsonObject> = io {
        // q is sent even when blank, with a fixed limit of 40 results.
        asList(api.get("/catalog/search", mapOf("q" to q, "limit" to "40")))
    }

    // ── Counts / security / settings ────────────────────────────────────────

    /** Number of active transactions whose status counts as a live deal. */
    suspend fun liveDealsCount(): Int =
        transactions(active = true).items.count { isLiveDealStatus(it.str("status")) }

    /** Requests an OTP to authorize an account-security change. */
    suspend fun requestSecurityOtp(): String = io {
        // Same pattern as requestOtp, but for a signed-in user; the challengeId feeds the
        // password, phone or account-deletion calls.
        api.post("/users/me/security/otp").jsonObject.str("challengeId")
            ?: throw ApiException(400, "ERROR", t("کد ارسال نشد.", "The code was not sent."))
    }

    suspend fun markNotificationsRead(ids: List<String> = emptyList()): JsonElement = io {
        api.post("/notifications/read", buildJsonObject {
            // With the default empty list the body is {"ids":[]}.
            putJsonArray("ids") { ids.forEach { add(JsonPrimitive(it)) } }
        })
    }

    suspend fun preferences(): JsonObject? = io {
        // Only ApiException becomes null; other failures, such as a parse error, still throw.
        try { api.get("/users/me/preferences").jsonObject } catch (_: ApiException) { null }
    }

    suspend fun updatePreferences(patch: JsonObject): JsonElement = io {
        api.patch("/users/me/preferences", patch)
    }

    /**
     * email and nationalId are omitted when null, so only displayName is always sent.
     */
    suspend fun updateProfile(displayName: String, email: String? = null, nationalId: String? = null) = io {
        api.patch("/users/me", buildJsonObject {
            put("displayName", displayName)
            if (email != null) put("email", email)
            if (nationalId != null) put("nationalId", nationalId)
        })
        // refreshMe runs in the same IO block; if it throws, the PATCH has already succeeded.
        refreshMe()
    }

    suspend fun updateLocale(locale: String) = io {
        api.patch("/users/me", buildJsonObject { put("locale", locale) })
        refreshMe()
    }

    suspend fun updateEmail(email: String?) = io {
        api.patch(
            "/users/me",
            buildJsonObject { put("email", email ?: "") },
        )
        refreshMe()
    }

    suspend fun setPassword(current: String?, next: String, challengeId: String, code: String) = io {
        api.post("/users/me/password", buildJsonObject {
            // The current password is omitted when blank, so a user with no password can set one.
            if (!current.isNullOrBlank()) put("currentPassword", current)
            put("newPassword", next)
            put("challengeId", challengeId)
            // challengeId and code come from requestSecurityOtp and must be sent with the change.
            put("code", code)
        })
        refreshMe()
    }

    suspend fun clearPassword(current: String?, challengeId: String, code: String) = io {
        api.post("/users/me/password/clear", buildJsonObject {
            // Same rule as setPassword: a blank current password is left out of the body.
            if (!current.isNullOrBlank()) put("currentPassword", current)
            put("challengeId", challengeId)
            put("code", code)
        })
        refreshMe()
    }

    suspend fun startPhoneChange(): String = io {
        // First step of a phone change: its challengeId is answered in confirmCurrentPhone.
        api.post("/users/me/phone/start").jsonObject.str("challengeId")
            ?: throw ApiException(400, "ERROR", t("کد ارسال نشد.", "The code was not sent."))
    }

    /** Proves ownership of the current number; returns the token binding any later steps. */
    suspend fun confirmCurrentPhone(challengeId: String, code: String): String = io {
        // Second step: the returned phoneChangeToken is required by requestNewPhone and
        // confirmNewPhone.
        api.post("/users/me/phone/confirm-current", buildJsonObject {
            put("challengeId", challengeId)
            put("code", code)
        }).jsonObject.str("phoneChangeToken")
            ?: throw ApiException(400, "ERROR", t(
                "کد تأیید معتبر نیست.", "That verification code is not valid."))
    }

    /** Sends the confirmation code to the new number. Returns the challenge and the token
     *  the next call must present (the given one when none comes back). */
    suspend fun requestNewPhone(phoneChangeToken: String, phone: String): Pair<String, String> = io {
        val res = api.post("/users/me/phone/request-new", buildJsonObject {
            put("phoneChangeToken", phoneChangeToken)
            put("phone", phone)
        }).jsonObject
        val challenge = res.str("challengeId")
            ?: throw ApiException(400, "ERROR", t("کد ارسال نشد.", "The code was not sent."))
        // When the server sends no new token, the one passed in is returned so the next step can
        // still use it.
        challenge to (res.str("phoneChangeToken") ?: phoneChangeToken)
    }

    suspend fun confirmNewPhone(phoneChangeToken: String, challengeId: String, code: String) = io {
        val res = api.post("/users/me/phone/confirm-new", buildJsonObject {
            put("phoneChangeToken", phoneChangeToken)
            put("challengeId", challengeId)
            put("code", code)
        }).jsonObject
        // The confirm response may carry the updated user and shops directly.
        val user = res.obj("user")
        val shops = res.arr("shops") ?: JsonArray(emptyList())
        val token = session.accessToken
        // With both user and access token present the session is updated from the response;
        // otherwise refreshMe fetches them again.
        if (user != null && token != null) {
            // Keep the tokens we hold; only the user and shops are updated.
            session.applyAuth(token, session.refreshToken, user, shops)
        } else refreshMe()
    }

    /** The user's own shop, if they own one. */
    suspend fun shopMe(): JsonObject? = io {
        // Any ApiException counts as having no shop and gives null.
        try { api.get("/shops/me").jsonObject } catch (_: ApiException) { null }
    }

    suspend fun updateShop(patch: JsonObject) = io {
        api.patch("/shops/me", patch)
        refreshMe()
    }

    suspend fun listBranches(): List<JsonObject> = io {
        // Non-object entries in items are dropped, and a missing items array gives an empty list.
        api.get("/shops/me/branches").jsonObject.arr("items")?.filterIsInstance<JsonObject>() ?: emptyList()
    }

    suspend fun createBranch(name: String): JsonElement = io {
        api.post("/shops/me/branches", buildJsonObject { put("name", name) })
    }

    suspend fun deleteBranch(id: String): JsonElement = io {
        api.delete("/shops/me/branches/$id")
    }

    suspend fun closeShop() = io {
        // After the shop is deleted, refreshMe updates the session's shop list.
        api.delete("/shops/me")
        refreshMe()
    }

    suspend fun transferShop(phone: String) = io {
        // The shop goes to the user with this phone number; refreshMe then reloads the caller's
        // shops.
        api.post("/shops/me/transfer", buildJsonObject { put("phone", phone) })
        refreshMe()
    }

    suspend fun updateOwnRoles(role: String) = io {
        api.patch("/users/me/roles", buildJsonObject {
            // roles is always a one-element array holding the given role.
            putJsonArray("roles") { add(JsonPrimitive(role)) }
        })
        refreshMe()
    }

    suspend fun deleteOwnAccount(challengeId: String, code: String) = io {
        api.post("/users/me/delete", buildJsonObject {
            put("challengeId", challengeId)
            put("code", code)
        })
        // The session is cleared only after the POST succeeds; a failed deletion keeps the user
        // signed in.
        session.clear()
    }

    /** Re-fetches `/auth/me` and pushes it through [SessionStore.applyAuth] so the UI reflects
     *  server-side changes (own-role toggle, profile edits). */
    private fun refreshMe() {
        // refreshMe is not a suspend function and calls the API directly, so callers run it inside
        // io.
        val me = api.get("/auth/me").jsonObject
        // Unlike restore, a response without a "user" key is an error here.
        val user = me["user"]?.jsonObject ?: throw ApiException(400, "ERROR", t("پروفایل به‌روز نشد.", "Profile could not be refreshed."))
        val shops = me["shops"] as? JsonArray ?: JsonArray(emptyList())
        // The tokens held are kept; with no access token the refresh ends quietly without touching
        // the session.
        session.applyAuth(session.accessToken ?: return, session.refreshToken, user, shops)
    }

    // ── Deal workflow ───────────────────────────────────────────────────────

    suspend fun transaction(id: String): JsonObject = io {
        api.get("/transactions/$id").jsonObject
    }

    suspend fun transitionTransaction(id: String, to: String, note: String? = null): JsonElement = io {
        api.post(
            "/transactions/$id/transition",
            buildJsonObject {
                put("to", to)
                // note is sent only when given; to names the status the deal should move to.
                if (note != null) put("note", note)
            },
        )
    }

    suspend fun marketOpportunities(): List<JsonObject> = io {
        // Same shape as listBranches: only object entries under items are kept.
        api.get("/market/opportunities").jsonObject.arr("items")?.filterIsInstance<JsonObject>() ?: emptyList()
    }

    /** Unread notification count; zero when the response has no count. */
    suspend fun unreadCount(): Int = io {
        // A missing count reads as zero.
        api.get("/notifications/unread-count").jsonObject.int("count") ?: 0
    }

    // ── Catalog browse + pricing + custom model ────────────────────────────

    suspend fun catalogBrands(): List<JsonObject> = io {
        asList(api.get("/catalog/brands"))
    }

    suspend fun catalogModels(brandId: String): List<JsonObject> = io {
        asList(api.get("/catalog/brands/$brandId/models"))
    }

    suspend fun catalogModel(id: String): JsonObject = io {
        api.get("/catalog/models/$id").jsonObject
    }

    suspend fun createCustomModel(name: String, storageGb: Int, colorName: String, network: String): JsonObject =
        io {
            api.post(
                "/catalog/custom",
                buildJsonObject {
                    put("name", name)
                    // storageGb is sent as a JSON number; the other fields are strings.
                    put("storageGb", storageGb)
                    put("colorName", colorName)
                    put("network", network)
                },
            ).jsonObject
        }

    // ── Inventory images ───────────────────────────────────────────────────

    /** Uploads one image and returns the new file id to attach to a listing. */
    suspend fun uploadInventoryImage(bytes: ByteArray): String = io {
        // The file name is fixed to inventory.jpg and kind to inventory_image; the returned id
        // goes into imageIds of inventoryPayload.
        api.postMultipart("/files", bytes, "inventory.jpg", mapOf("kind" to "inventory_image"))
            .jsonObject.str("id") ?: throw ApiException(400, "ERROR", "آپلود تصویر انجام نشد.")
    }

    // ── Deal-making ────────────────────────────────────────────────────────

    suspend fun reserve(itemId: String): JsonElement = io {
        // A reservation is always for a quantity of one.
        api.post("/reservations", buildJsonObject { put("itemId", itemId); put("quantity", 1) })
    }

    suspend fun requestDeal(itemId: String, proposedUnitPrice: Long? = null, message: String? = null): JsonElement =
        io {
            api.post(
                "/transactions",
                buildJsonObject {
                    put("itemId", itemId)
                    put("quantity", 1)
                    // The price is omitted when null, and a blank message is dropped like a null
                    // one.
                    if (proposedUnitPrice != null) put("proposedUnitPrice", proposedUnitPrice)
                    if (!message.isNullOrBlank()) put("message", message)
                },
            )
        }

    suspend fun createInventory(body: JsonObject): JsonElement = io {
        // The session is refreshed after creation; a refresh failure throws even though the item
        // was created.
        api.post("/inventory", body).also { refreshMe() }
    }

    suspend fun ownInventory(page: Int = 1, pageSize: Int = 100): PageResult = io {
        // Archived items are removed on the client, so a page may hold fewer items than pageSize
        // while total and totalPages still count them; a page of 100 with 3 archived returns 97
        // items.
        asPage(api.get("/inventory", mapOf("page" to page.toString(), "pageSize" to pageSize.toString())))
            .let { r -> r.copy(items = r.items.filter { it.str("status") != "archived" }) }
    }

    suspend fun bulkInventory(action: String, itemIds: List<String>) = io {
        api.post("/inventory/bulk", buildJsonObject {
            put("action", action)
            // All item ids go in one request, followed by one refreshMe.
            putJsonArray("itemIds") { itemIds.forEach { add(JsonPrimitive(it)) } }
        })
        refreshMe()
    }

    suspend fun updateInventory(id: String, body: JsonObject): JsonElement = io {
        // As with createInventory, the PATCH result is returned only after the session refresh
        // succeeds.
        api.patch("/inventory/$id", body).also { refreshMe() }
    }

    suspend fun deleteInventory(id: String): JsonElement = io {
        // Unlike create and update, deleting an item does not call refreshMe.
        api.delete("/inventory/$id")
    }

    /** Re-verifies the stock of one inventory item. */
    suspend fun verifyInventory(itemId: String): JsonElement = io {
        // The endpoint takes an array, but this always sends a single id.
        api.post("/inventory/verify", buildJsonObject {
            putJsonArray("itemIds") { add(JsonPrimitive(itemId)) }
        })
    }

    suspend fun createBuyRequest(body: JsonObject): JsonElement = io {
        // The body is sent as given; this class does not build it.
        api.post("/buy-requests", body)
    }

    suspend fun updateBuyRequest(id: String, body: JsonObject): JsonElement = io {
        api.patch("/buy-requests/$id", body)
    }

    suspend fun deleteBuyRequest(id: String): JsonElement = io {
        api.delete("/buy-requests/$id")
    }

    /**
     * Creates a shop owned by the signed-in user, then refreshes the session's user and shops.
     * Blank optional fields are left out of the request.
     */
    suspend fun createShop(
        name: String,
        cityId: String,
        type: String = "retailer",
        address: String? = null,
        description: String? = null,
        secondaryPhone: String? = null,
        secondaryPhonePublic: Boolean = false,
        landline: String? = null,
        telegram: String? = null,
        instagram: String? = null,
        lat: Double,
        lng: Double,
    ) = io {
        // The created shop is kept only as a fallback for the shop list below.
        val shop = api.post(
            "/shops",
            buildJsonObject {
                put("name", name)
                put("type", type)
                put("cityId", cityId)
                if (!address.isNullOrBlank()) put("address", address)
                if (!description.isNullOrBlank()) put("description", description)
                if (!secondaryPhone.isNullOrBlank()) put("secondaryPhone", secondaryPhone)
                put("secondaryPhonePublic", secondaryPhonePublic)
                if (!landline.isNullOrBlank()) put("landline", landline)
                if (!telegram.isNullOrBlank()) put("telegram", telegram)
                if (!instagram.isNullOrBlank()) put("instagram", instagram)
                // Coordinates are always sent, with the precision fixed to exact.
                putJsonObject("location") {
                    put("lat", lat)
                    put("lng", lng)
                }
                put("locationPrecision", "exact")
            },
        ).jsonObject
        // /auth/me is fetched inline, not through refreshMe, so a missing user does not throw
        // here.
        val me = api.get("/auth/me").jsonObject
        // Without a user in the response, a minimal one is built from the session's name (or the
        // shop name) and phone (or an empty string).
        val user = me["user"]?.jsonObject ?: buildJsonObject {
            put("displayName", session.state.value.userName ?: name)
            put("phone", session.state.value.userPhone ?: "")
        }
        // Without a shops array, the list holds just the shop that was created.
        val shops = me["shops"] as? JsonArray ?: JsonArray(listOf(shop))
        // isNewUser is false here; with no access token the call returns without updating the
        // session.
        session.applyAuth(session.accessToken ?: return@io, session.refreshToken, user, shops, false)
    }

    // ── Chat unread ────────────────────────────────────────────────────────

    suspend fun chatUnreadCount(): Int = io {
        // A missing count reads as zero, as in unreadCount.
        api.get("/conversations/unread-count").jsonObject.int("count") ?: 0
    }

    suspend fun markConversationRead(id: String): JsonElement = io {
        // The POST carries no body.
        api.post("/conversations/$id/read")
    }

    // ── Mobile APK update manifest ──────────────────────────────────────────────

    /** Null when the release response is not a JSON object. */
    suspend fun androidRelease(): JsonObject? = io {
        (api.getPublic("/mobile/android-release") as? JsonObject)
    }

    // ── Support ────────────────────────────────────────────────────────────────

    suspend fun createSupportTicket(subject: String, body: String): JsonObject = io {
        // The created ticket is returned as an object.
        api.post("/support/tickets", buildJsonObject {
            put("subject", subject)
            put("body", body)
        }).jsonObject
    }

    suspend fun supportTickets(): List<JsonObject> = io {
        asList(api.get("/support/tickets"))
    }

    /** Median wholesale price for a variant, or null when none is known. */
    suspend fun priceHint(variantId: String): Long? = io {
        // Null when medianWholesale is missing from the response.
        api.get("/market/price-hint", mapOf("variantId" to variantId)).jsonObject
            .long("medianWholesale")
    }

    suspend fun downloadApk(url: String, dest: File, onProgress: (Long, Long) -> Unit) = io {
        // Progress goes to onProgress with two Long values; this code does not switch it back to
        // the main thread.
        api.downloadToFile(url, dest, onProgress)
    }
}
