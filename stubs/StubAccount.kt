// Notifications and the account of the API stand-in (see StubServer.kt): a user's notifications and
// marking them read, login requests (a sign-in code asked for a phone whose user already has a session)
// answered from that session, email verification with a generated code (logged like the SMS), owner and
// business verification requests, push tokens, and the app version offered from app-version.json with
// the update file app-update.apk to download.
package online.selvira.stub

import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object StubAccount {
    /** What this area stores for one server. */
    class State {
        val loginRequests = ConcurrentHashMap<String, JSONObject>()
        val ownerVerifications = CopyOnWriteArrayList<JSONObject>()
        val pushTokens = CopyOnWriteArrayList<JSONObject>()
    }

    private val states = WeakHashMap<StubServer, State>()

    fun of(s: StubServer): State = synchronized(states) { states.getOrPut(s) { State() } }

    private fun resource(name: String) = StubAccount::class.java.getResourceAsStream("/$name")!!.use { it.readBytes() }

    fun register(s: StubServer) {
        s.route("GET", "/notifications") { c ->
            // Stored oldest first, so the caller's newest come first reversed.
            JSONObject().put("notifications", JSONArray(s.notifications.filter { it.optString("userId") == c.me }.reversed()))
        }
        s.route("POST", "/notifications/read") { c ->
            s.notifications.filter { it.optString("userId") == c.me }.forEach { it.put("read", true) }
            JSONObject()
        }
        s.route("POST", "/auth/login-request/{}/(approve|deny)") { c ->
            val r = of(s).loginRequests[c.params[0]]
            if (r == null || r.optString("userId") != c.me) throw StubError(404, "This request has expired or is no longer valid.")
            if (r.optString("status") != "pending") throw StubError(400, "This request has already been answered.")
            r.put("status", if (c.params[1] == "approve") "approved" else "denied").put("answeredAtMillis", s.now())
            JSONObject()
        }
        s.route("POST", "/auth/send-email-verification") { c ->
            val user = s.user(c.me)
            val email = c.body.optString("email").trim()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw StubError(400, "Enter a valid email address.")
            s.sendCode(email)
            JSONObject().put("user", user.put("email", email).put("emailVerified", false))
        }
        s.route("POST", "/auth/verify-email") { c ->
            val user = s.user(c.me)
            if (!s.checkCode(user.optString("email"), c.body.optString("code"))) throw StubError(400, "Invalid or expired email code.")
            JSONObject().put("user", user.put("emailVerified", true))
        }
        s.route("POST", "/owner-verifications") { c ->
            val user = s.user(c.me)
            val keys = listOf("governmentIdFrontUrl", "governmentIdBackUrl", "selfieVideoUrl")
            if (keys.any { c.body.optString(it).isBlank() }) throw StubError(400, "Both ID photos and the selfie video are required.")
            of(s).ownerVerifications += JSONObject().put("id", s.newId("ownerverif")).put("ownerId", c.me)
                .apply { keys.forEach { put(it, c.body.getString(it)) } }.put("status", "pending_review").put("createdAtMillis", s.now())
            user.put("ownerVerificationStatus", "pending_review")
            JSONObject().put("message", "Verification submitted — we will review it shortly.")
        }
        s.route("POST", "/business/verification") { c ->
            val user = s.user(c.me)
            val name = c.body.optString("businessName").trim()
            val type = c.body.optString("businessType").trim()
            val doc = c.body.optString("docUrl")
            if (name.isEmpty() || type.isEmpty() || doc.isBlank()) throw StubError(400, "Business name, type and document are required.")
            user.put("businessName", name).put("businessType", type).put("businessDocUrl", doc).put("businessStatus", "pending_review")
            JSONObject().put("user", user).put("message", "Business verification submitted — we will review it shortly.")
        }
        s.route("GET", "/app/version") {
            val v = JSONObject(String(resource("app-version.json")))
            v.put("apkUrl", s.baseUrl + v.getString("apkPath"))
        }
        s.route("GET", "/app/download") { StubBytes("application/vnd.android.package-archive", resource("app-update.apk")) }
        s.route("POST", "/notification-tokens") { c ->
            val token = c.body.optString("token")
            if (token.isBlank()) throw StubError(400, "Token is required.")
            of(s).pushTokens.removeIf { it.optString("token") == token }
            of(s).pushTokens += JSONObject().put("userId", c.me).put("token", token).put("platform", c.body.optString("platform"))
            JSONObject()
        }
    }

    /** A sign-in code asked for [phone] while its user has a session: that session is asked to approve the login. */
    fun onCodeRequested(s: StubServer, phone: String) {
        val user = s.users.values.firstOrNull { it.optString("phone") == phone } ?: return
        val userId = user.getString("id")
        if (userId !in s.tokens.values) return
        val id = s.newId("login")
        of(s).loginRequests[id] = JSONObject().put("id", id).put("userId", userId).put("status", "pending").put("createdAtMillis", s.now())
        s.notify(userId, "login_approval", "login_request", id, JSONObject().put("requestId", id))
    }
}
