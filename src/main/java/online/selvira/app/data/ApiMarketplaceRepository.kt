package online.selvira.app.data

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import online.selvira.app.model.AuthSession
import online.selvira.app.model.ListingKind
import online.selvira.app.model.UserProfile
import org.json.JSONObject

class ApiMarketplaceRepository(
    context: Context,
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build(),
) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences("spacious_nepal_session", Context.MODE_PRIVATE)
    private val localPrefs: SharedPreferences = appContext.getSharedPreferences("spacious_nepal_local", Context.MODE_PRIVATE)
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * loadSession reads prefs, so prefs must be declared above this line; property initializers
     * run in order.
     */
    private val _session = MutableStateFlow(loadSession())
    private val _favorites = MutableStateFlow(localPrefs.getStringSet("favorites", emptySet())?.toSet() ?: emptySet())
    private val _language = MutableStateFlow(localPrefs.getString("language", "") ?: "")
    private val _themeMode = MutableStateFlow(localPrefs.getString("theme_mode", "system") ?: "system")
    /**
     * Any stored value other than "sale", including none, maps to Rent.
     */
    private val _browseMode = MutableStateFlow(if (localPrefs.getString("browse_mode", "rent") == "sale") ListingKind.Sale else ListingKind.Rent)
    private val memCache = ConcurrentHashMap<String, Any>()

    /**
     * The cast is unchecked, so a value stored under the same key with a different type can fail
     * later at the use site instead of here.
     */
    fun <T> cached(key: String): T? = @Suppress("UNCHECKED_CAST") (memCache[key] as? T)
    fun cachePut(key: String, value: Any) { memCache[key] = value }

    val session: StateFlow<AuthSession> = _session
    val favorites: StateFlow<Set<String>> = _favorites
    val themeMode: StateFlow<String> = _themeMode
    val language: StateFlow<String> = _language
    val browseMode: StateFlow<ListingKind> = _browseMode

    @Volatile
    private var encrypteToken: String = ""

    @Volatile
    private var encrypteUserId: String = ""

    fun setLanguage(lang: String) {
        localPrefs.edit().putString("language", lang).apply()
        _language.value = lang
    }

    fun setThemeMode(mode: String) {
        localPrefs.edit().putString("theme_mode", mode).apply()
        _themeMode.value = mode
    }

    fun setBrowseMode(kind: ListingKind) {
        val v = if (kind == ListingKind.Sale) "sale" else "rent"
        localPrefs.edit().putString("browse_mode", v).apply()
        _browseMode.value = kind
    }

    fun toggleFavorite(listingId: String) {
        val next = _favorites.value.toMutableSet().apply {
            // add returns false when the id is already present, so one call either adds or removes
            // it.
            if (!add(listingId)) remove(listingId)
        }
        // A new set is written each time. Changing the set returned by getStringSet in place is
        // not reliably saved by SharedPreferences.
        localPrefs.edit().putStringSet("favorites", next).apply()
        _favorites.value = next
    }

    private fun loadSession(): AuthSession {
        val token = prefs.getString("token", "").orEmpty()
        val user = prefs.getString("user", "").orEmpty()
        // An empty or malformed stored user string falls back to a default UserProfile, so a
        // missing or corrupt save never stops the repository from starting.
        val profile = runCatching { JSONObject(user).toUserProfile() }.getOrDefault(UserProfile())
        return AuthSession(token, profile)
    }

    private fun saveSession(session: AuthSession) {
        prefs.edit()
            .putString("token", session.token)
            .putString("user", session.user.toJson().toString())
            .apply()
        // apply() writes to disk in the background, while the flow updates at once, so observers
        // may see the new session before it is saved.
        _session.value = session
    }

    /** Clears the locally persisted session and the in-memory cache. */
    fun signOut() {
        // Only the session file is cleared. Favorites, language, theme and browse mode stay in
        // localPrefs across sign-out.
        prefs.edit().clear().apply()
        encrypteToken = ""
        encrypteUserId = ""
        memCache.clear()
        _session.value = AuthSession()
    }

    suspend fun requestPhoneOtp(phone: String): String {
        val response = postJson("/auth/request-otp", JSONObject().put("phone", phone))
        return response.optString("message", "OTP sent.")
    }

    suspend fun verifyPhoneOtp(phone: String, otp: String): AuthSession {
        val response = postJson(
            "/auth/verify-otp",
            JSONObject().put("phone", phone).put("otp", otp),
        )

        val session = AuthSession(
            token = response.getString("token"),
            user = response.getJSONObject("user").toUserProfile(),
        )

        // The session is saved only after both token and user parse; a missing field throws before
        // anything is stored.
        saveSession(session)
        return session
    }

    /**
     * Sends the user's email to the server for verification.
     * Requires a signed-in session.
     */
    suspend fun saveEmail(email: String): AuthSession {
        val response = postJson("/auth/send-email-verification", JSONObject().put("email", email), authenticated = true)
        // Only the user is replaced; the current token is kept. If the server reply has no "user"
        // object, getJSONObject throws and the stored session is left as it was.
        val next = _session.value.copy(user = response.getJSONObject("user").toUserProfile())
        saveSession(next)
        return next
    }

    /** Confirms the emailed verification code. */
    suspend fun verifyEmail(code: String): AuthSession {
        val response = postJson("/auth/verify-email", JSONObject().put("code", code), authenticated = true)
        val next = _session.value.copy(user = response.getJSONObject("user").toUserProfile())
        saveSession(next)
        return next
    }

    /** Re-reads the current user from the server. */
    suspend fun refreshMe(): AuthSession {
        // Without a token the cached session is returned unchanged, so no request is made while
        // signed out.
        if (_session.value.token.isBlank()) return _session.value
        val response = getJson("/me", authenticated = true)
        val next = _session.value.copy(user = response.getJSONObject("user").toUserProfile())
        saveSession(next)
        return next
    }

}
