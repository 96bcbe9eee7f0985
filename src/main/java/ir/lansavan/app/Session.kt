package ir.lansavan.app

// Auth and shop context for the app, persisted by SessionStore in SharedPreferences.
data class Session(
    val ready: Boolean = false,
    val accessToken: String? = null,
    val refreshToken: String? = null,
    val userName: String? = null,
    val userPhone: String? = null,
    val userEmail: String? = null,
    val nationalId: String? = null,
    val hasPassword: Boolean = false,
    val locale: String = "",
    val shopId: String? = null,
    val shopName: String? = null,
    val shopCount: Int = 0,
    val shopVerified: Boolean = false,
    val needsOnboarding: Boolean = false,
    val apiBase: String = "https://api.example",
)
