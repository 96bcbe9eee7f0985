/*
 * Keeps the signed-in user and shop context in private SharedPreferences and exposes it as a
 * StateFlow that is seeded once from storage at construction. Each mutator writes a change three
 * ways: to the volatile mirror fields, to the preferences through asynchronous apply, and as a new
 * Session value in the flow. applyAuth turns an auth JSON response into that state and also pushes
 * the account locale into LansavanUi, while clear wipes user data but keeps the API base.
 */
package ir.lansavan.app

import android.content.Context

import ir.lansavan.app.ui.LansavanUi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject

class SessionStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("lansavan.session", Context.MODE_PRIVATE)
    /**
     * load() runs during field initialisation, so prefs must stay declared above this line or it
     * would still be null when read.
     */
    private val _state = MutableStateFlow(load())
    val state: StateFlow<Session> = _state.asStateFlow()

    // Volatile mirrors of the persisted values, readable off the Main thread.
    @Volatile var accessToken: String? = _state.value.accessToken; private set
    /**
     * These mirrors are seeded from the loaded state, so they must stay declared after _state.
     */
    @Volatile var refreshToken: String? = _state.value.refreshToken; private set
    @Volatile var shopId: String? = _state.value.shopId; private set
    @Volatile var apiBase: String = _state.value.apiBase; private set

    private fun load() = Session(
        ready = true,
        accessToken = prefs.getString("accessToken", null),
        refreshToken = prefs.getString("refreshToken", null),
        userName = prefs.getString("userName", null),
        userPhone = prefs.getString("userPhone", null),
        userEmail = prefs.getString("userEmail", null),
        nationalId = prefs.getString("nationalId", null),
        hasPassword = prefs.getBoolean("hasPassword", false),
        locale = prefs.getString("locale", "") ?: "",
        shopId = prefs.getString("shopId", null),
        shopName = prefs.getString("shopName", null),
        shopCount = prefs.getInt("shopCount", 0),
        shopVerified = prefs.getBoolean("shopVerified", false),
        needsOnboarding = prefs.getBoolean("needsOnboarding", false),
        apiBase = (prefs.getString("apiBase", null) ?: BuildConfig.API_BASE_URL).trim().trimEnd('/'),
    )

    fun markReady() { _state.value = _state.value.copy(ready = true) }

    fun setApiBase(url: String) {
        // Uses the same normalisation as load, so a saved value reads back unchanged.
        val v = url.trim().trimEnd('/')
        apiBase = v
        prefs.edit().putString("apiBase", v).apply()
        _state.value = _state.value.copy(apiBase = v)
    }

    // Refresh rotation: store the new tokens.
    fun setTokens(access: String?, refresh: String?) {
        accessToken = access
        // A null refresh keeps the current refresh token, whereas a null access token is written
        // through as null.
        if (refresh != null) refreshToken = refresh
        prefs.edit().putString("accessToken", access).also { if (refresh != null) it.putString("refreshToken", refresh) }.apply()
        // Reads the refreshToken field rather than the parameter, so the flow carries the retained
        // token when refresh is null.
        _state.value = _state.value.copy(accessToken = access, refreshToken = refreshToken)
    }

    // Fold an auth response (user + shops + tokens) into state + storage.
    fun applyAuth(access: String, refresh: String?, user: JsonObject, shops: JsonArray, isNewUser: Boolean? = null) {
        // Only the first shop supplies id, name and verification, while shopCount counts every
        // entry.
        val shop = shops.firstOrNull()?.jsonObject
        val name = (user["displayName"] as? JsonPrimitive)?.content
        val phone = (user["phone"] as? JsonPrimitive)?.content
        val mail = (user["email"] as? JsonPrimitive)?.content
        val nid = (user["nationalId"] as? JsonPrimitive)?.content
        val hasPw = (user["hasPassword"] as? JsonPrimitive)?.booleanOrNull ?: false
        // Only "fa" or "en" are accepted from the server. Any other value or a missing one, such
        // as "de", falls back to the current LansavanUi.locale.
        val locale = (user["locale"] as? JsonPrimitive)?.content.let { if (it == null || (it != "fa" && it != "en")) LansavanUi.locale else it }
        val sId = (shop?.get("id") as? JsonPrimitive)?.content
        val sName = (shop?.get("name") as? JsonPrimitive)?.content
        val verified = (shop?.get("verificationStatus") as? JsonPrimitive)?.content == "verified"
        val needs = shops.isEmpty()

        accessToken = access
        // A null or blank refresh token leaves the stored one in place.
        if (!refresh.isNullOrBlank()) refreshToken = refresh
        shopId = sId

        prefs.edit().apply {
            putString("accessToken", access)
            if (!refresh.isNullOrBlank()) putString("refreshToken", refresh)
            putString("userName", name); putString("userPhone", phone); putString("userEmail", mail)
            putString("nationalId", nid); putBoolean("hasPassword", hasPw); putString("locale", locale)
            putString("shopId", sId); putString("shopName", sName); putInt("shopCount", shops.size)
            putBoolean("shopVerified", verified); putBoolean("needsOnboarding", needs)
        }.apply()

        // Adopt the account's saved language on this device.
        if (locale == "fa" || locale == "en") {
            // The fallback taken from LansavanUi.locale is not validated, so the guard lets only
            // fa or en reach setLocale.
            LansavanUi.setLocale(locale)
            LansavanUi.persist(context)
        }

        // Builds a fresh Session instead of copying, so every user field reflects this response,
        // and only apiBase carries over.
        _state.value = Session(
            ready = true, accessToken = access, refreshToken = refreshToken, userName = name,
            userPhone = phone, userEmail = mail, nationalId = nid, hasPassword = hasPw, locale = locale,
            shopId = sId, shopName = sName, shopCount = shops.size, shopVerified = verified,
            needsOnboarding = needs, apiBase = apiBase,
        )
    }

    // Apply appearance prefs fetched from the server to LansavanUi and persist them.
    fun applyAppearance(prefs: JsonObject) {
        // Here prefs is the JSON parameter, which shadows the SharedPreferences field.
        LansavanUi.applyServerPrefs(prefs)
        LansavanUi.persist(context)
    }

    fun clear() {
        accessToken = null; refreshToken = null; shopId = null
        // The apiBase key is not removed, so a custom server survives sign-out, matching the
        // apiBase kept in the reset state.
        prefs.edit().remove("accessToken").remove("refreshToken").remove("userName").remove("userPhone")
            .remove("userEmail").remove("nationalId").remove("hasPassword").remove("locale")
            .remove("shopId").remove("shopName").remove("shopCount").remove("shopVerified").remove("needsOnboarding").apply()
        _state.value = Session(ready = true, apiBase = apiBase)
    }
}
