package online.selvira.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.selvira.app.App
import online.selvira.app.BuildConfig
import online.selvira.app.model.AuthSession
import online.selvira.app.model.ListingDraft
import org.json.JSONObject

class ApiMarketplaceRepository(
    private val baseUrl: String = BuildConfig.SELVIRA_API_BASE_URL
) {
    companion object {
        private const val KEY_DRAFT = "listing_draft"

        private const val KEY_DRAFT_STEP = "listing_draft_step"
    }

    private val http = OkHttpClient()

    private val appContext = App.instance
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences("selvira.auth", Context.MODE_PRIVATE)

    private val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Missing prefs default to a guest session with an empty token and the "GUEST" role.
     */
    private val _session = MutableStateFlow(
        AuthSession(
            userId = prefs.getString("user_id", "") ?: "",
            fullName = prefs.getString("full_name", "") ?: "",
            email = prefs.getString("email", "") ?: "",
            phone = prefs.getString("phone", "") ?: "",
            token = prefs.getString("token", "") ?: "",
            isGuest = prefs.getBoolean("is_guest", true),
            role = prefs.getString("role", "GUEST") ?: "GUEST",
            isNewUser = prefs.getBoolean("is_new_user", false),
            isProfileComplete = prefs.getBoolean("is_profile_complete", false),
            passwordSet = prefs.getBoolean("password_set", true)
        )
    )

    private fun displayName(uri: Uri): String {
        return runCatching {
            // Yields "" when the provider has no row, returns null or throws.
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
                }
        }.getOrNull().orEmpty()
    }

    private fun contentSize(uri: Uri): Long {
        return runCatching {
            // Yields 0 when the size is unknown or the query fails, so 0 cannot be told apart from
            // an empty file.
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                }
        }.getOrNull() ?: 0L
    }

    // ── Listing draft persistence ─────────────────────────────────────────────

    fun saveDraft(draft: ListingDraft) {
        prefs.edit().putString(KEY_DRAFT, draft.toJson().toString()).apply()
    }

    fun loadDraft(): ListingDraft? {
        val raw = prefs.getString(KEY_DRAFT, null) ?: return null
        // A stored draft that no longer parses, for example after its fields change, yields null
        // instead of crashing the screen that restores it.
        return runCatching { JSONObject(raw).toListingDraft() }.getOrNull()
    }

    fun saveDraftStep(step: Int) {
        prefs.edit().putInt(KEY_DRAFT_STEP, step).apply()
    }

    /**
     * With no saved step this returns 0, the first step.
     */
    fun loadDraftStep(): Int = prefs.getInt(KEY_DRAFT_STEP, 0)

    fun clearDraft() {
        // Removes the draft and its step in one edit, so a later load cannot find a step left
        // without its draft.
        prefs.edit().remove(KEY_DRAFT).remove(KEY_DRAFT_STEP).apply()
    }

    // ── Report ────────────────────────────────────────────────────────────────

    suspend fun report(targetType: String, targetId: String, reason: String): String {
        val body = JSONObject()
            .put("targetType", targetType)
            .put("targetId", targetId)
            .put("reason", reason)
        val response = postJson("/reports", body, authenticated = true)
        // Falls back to a generic message when the server reply has no "message" field.
        return response.optString("message", "Report submitted.")
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    private suspend fun getJson(path: String, authenticated: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder().url(apiUrl(path)).get()
            if (authenticated) addBearer(builder)
            // Any failure, whether network, HTTP status or JSON parsing, is rethrown through
            // toFriendly, so callers see one error style.
            runCatching {
                // The use block closes the response body even when toJsonOrThrow throws, so the
                // connection is released.
                http.newCall(builder.build()).execute().use { it.toJsonOrThrow() }
            }.getOrElse { throw it.toFriendly() }
        }

    private suspend fun postJson(
        path: String,
        body: JSONObject,
        authenticated: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(apiUrl(path))
            .post(body.toString().toRequestBody(jsonMedia))
        if (authenticated) addBearer(builder)
        runCatching {
            http.newCall(builder.build()).execute().use { it.toJsonOrThrow() }
        }.getOrElse { throw it.toFriendly() }
    }

    private suspend fun postJsonMethod(
        method: String,
        path: String,
        body: JSONObject,
        authenticated: Boolean = false
    ): JSONObject = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(apiUrl(path))
            .method(method, body.toString().toRequestBody(jsonMedia))
        if (authenticated) addBearer(builder)
        runCatching {
            http.newCall(builder.build()).execute().use { it.toJsonOrThrow() }
        }.getOrElse { throw it.toFriendly() }
    }

    private fun addBearer(builder: Request.Builder) {
        // Reads the current session token on every request, so a token change applies to the next
        // call without rebuilding anything.
        val token = _session.value.token
        // With a blank token (a guest or signed-out session) the request is sent with no
        // Authorization header instead of an empty "Bearer " value.
        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
    }

    private fun apiUrl(path: String): String = baseUrl.trimEnd('/') + path
}
