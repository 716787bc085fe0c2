// Stand-in for the app's REST API server and for LocationIQ's place search, which cannot be had here:
// an in-memory HTTP server on a free loopback port with real state (users, sign-in codes, sessions,
// listings, uploads, and what each area file registers). SMS and email delivery are stand-ins: a code
// is logged and readable through [codeFor] by whoever started the server.
package online.selvira.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/** An API error: the status and the `error` text that the client shows. */
class StubError(val status: Int, message: String = "") : RuntimeException(message)

/** Raw bytes with their content type, for served media and downloads. */
class StubBytes(val contentType: String, val bytes: ByteArray)

class StubCall(
    val method: String,
    val path: String,
    val params: List<String>,
    val query: Map<String, String>,
    val body: JSONObject,
    val rawBody: ByteArray,
    val contentType: String,
    val userId: String?,
) {
    /** The signed-in user's id, or 401 without a valid bearer token. */
    val me: String get() = userId ?: throw StubError(401)
}

private class Route(val method: String, val pattern: Regex, val handler: (StubCall) -> Any)

const val CANCEL_AFTER_MILLIS = 3_600_000L

class StubServer {
    private val random = SecureRandom()
    private val ids = AtomicLong(100)
    private val routes = mutableListOf<Route>()
    private var server: HttpServer? = null

    val users = ConcurrentHashMap<String, JSONObject>()
    val listings = ConcurrentHashMap<String, JSONObject>()
    val tokens = ConcurrentHashMap<String, String>()
    val media = ConcurrentHashMap<String, StubBytes>()
    val bookings = ConcurrentHashMap<String, JSONObject>()
    val chats = ConcurrentHashMap<String, JSONObject>()
    val messages = ConcurrentHashMap<String, MutableList<JSONObject>>()
    val notifications = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    val reviews = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    val reports = java.util.concurrent.CopyOnWriteArrayList<JSONObject>()
    private val codes = ConcurrentHashMap<String, String>()
    private val signed = ConcurrentHashMap<String, String>()
    val log = mutableListOf<String>()

    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    init {
        Seed.load(this)
        coreRoutes()
    }

    fun newId(prefix: String) = "$prefix-${ids.incrementAndGet()}"
    fun now() = System.currentTimeMillis()
    fun code(digits: Int = 6) = (1..digits).joinToString("") { random.nextInt(10).toString() }

    /** The last code sent to [to] (a phone number or an email address): SMS and email are not delivered. */
    fun codeFor(to: String): String? = codes[to]

    fun sendCode(to: String): String = code().also {
        codes[to] = it
        synchronized(log) { log += "code for $to: $it" }
        println("[stub] code for $to: $it")
    }

    fun checkCode(to: String, given: String): Boolean = codes[to] == given.trim() && codes.remove(to) != null

    /** A bearer token for a user, as sign-in would give it. */
    fun tokenFor(userId: String): String = (1..4).joinToString("") { "%08x".format(random.nextInt()) }.also { tokens[it] = userId }

    fun route(method: String, pattern: String, handler: (StubCall) -> Any) {
        routes += Route(method, Regex(pattern.replace("{}", "([^/]+)")), handler)
    }

    fun user(id: String): JSONObject = users[id] ?: throw StubError(404, "User not found.")
    fun listing(id: String): JSONObject = listings[id] ?: throw StubError(404, "Listing not found.")

    /** Stores a notification for [userId]; its link type and id say what it opens. */
    fun notify(userId: String, type: String, linkType: String, linkId: String, data: JSONObject = JSONObject()) {
        notifications += JSONObject().put("id", newId("notif")).put("userId", userId).put("type", type)
            .put("linkType", linkType).put("linkId", linkId).put("data", data).put("read", false).put("createdAtMillis", now())
    }

    /** Opens a chat channel between [members]; a booking chat is accepted from the start, a direct message once the peer accepts. */
    fun openChat(kind: String, members: List<String>, title: String): JSONObject {
        val id = newId("chat")
        val chat = JSONObject().put("channelId", id).put("kind", kind).put("title", title)
            .put("members", org.json.JSONArray(members)).put("accepted", kind == "booking")
            .put("encrypteChannelId", "").put("lastRead", JSONObject()).put("updatedAtMillis", now())
        chats[id] = chat
        messages[id] = java.util.concurrent.CopyOnWriteArrayList()
        return chat
    }

    /** A booking as [viewer] sees it, with the listing's details copied in and what the viewer may do. */
    fun bookingFor(b: JSONObject, viewer: String): JSONObject {
        val l = listing(b.getString("listingId"))
        val status = b.getString("status")
        val unlocked = status == "accepted" || status == "completed"
        return JSONObject(b.toString())
            .put("listingTitle", l.optString("title")).put("listingPhotoUrl", l.optJSONArray("photoUrls")?.optString(0).orEmpty())
            .put("listingPrice", l.optLong("price")).put("listingArea", l.optString("area")).put("listingCity", l.optString("city"))
            .put("listingKind", l.optString("listingKind")).put("listingPricePeriod", l.optString("pricePeriod"))
            .put("contactUnlocked", unlocked)
            .put("ownerPhone", if (unlocked) l.optString("ownerPhone") else "")
            .put("ownerPhoneSecondary", if (unlocked) l.optString("ownerPhoneSecondary") else "")
            .put("commissionAmount", l.optLong("commissionAmount"))
            // The client may cancel a request that the owner has left unanswered for an hour.
            .put("canClientCancel", viewer == b.getString("clientId") && status == "requested" && now() - b.getLong("createdAtMillis") >= CANCEL_AFTER_MILLIS)
            .put("canReview", viewer == b.getString("clientId") && status == "completed" && !b.optBoolean("reviewed"))
    }

    /** A listing as a given user sees it: the owner's phone only once the contact is unlocked. */
    fun listingFor(l: JSONObject, viewer: String?): JSONObject {
        val out = JSONObject(l.toString())
        val unlocked = viewer == l.optString("ownerId") || Areas.contactUnlocked(this, l.optString("id"), viewer)
        out.put("contactUnlocked", unlocked)
        if (!unlocked) out.put("ownerPhone", "").put("ownerPhoneSecondary", "")
        out.put("activeBookingId", Areas.activeBookingId(this, l.optString("id"), viewer))
        return out
    }

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        // Each exchange on its own thread, so one slow or stalled connection never holds up the others.
        s.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "stub").apply { isDaemon = true } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val (status, type, bytes) = try {
            val path = ex.requestURI.rawPath
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                val k = it.substringBefore('='); val v = it.substringAfter('=', "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val raw = ex.requestBody.readBytes()
            val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
            val body = if (contentType.startsWith("application/json") && raw.isNotEmpty()) JSONObject(String(raw)) else JSONObject()
            val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val userId = token?.let { tokens[it] }
            val found = routes.firstNotNullOfOrNull { r ->
                if (r.method != ex.requestMethod) null else r.pattern.matchEntire(path)?.let { r to it }
            } ?: throw StubError(404)
            val params = found.second.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            when (val result = found.first.handler(StubCall(ex.requestMethod, path, params, query, body, raw, contentType, userId))) {
                is StubBytes -> Triple(200, result.contentType, result.bytes)
                is JSONArray -> Triple(200, "application/json", result.toString().toByteArray())
                else -> Triple(200, "application/json", result.toString().toByteArray())
            }
        } catch (e: StubError) {
            val msg = e.message.orEmpty()
            Triple(e.status, "application/json", (if (msg.isEmpty()) "{}" else JSONObject().put("error", msg).toString()).toByteArray())
        } catch (e: Exception) {
            Triple(500, "application/json", JSONObject().put("error", e.toString()).toString().toByteArray())
        }
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun coreRoutes() {
        route("POST", "/auth/request-otp") { c ->
            val phone = c.body.optString("phone").trim()
            if (phone.isEmpty()) throw StubError(400, "Phone number is required.")
            sendCode(phone)
            Areas.onCodeRequested(this, phone)
            JSONObject().put("message", "OTP sent.")
        }
        route("POST", "/auth/verify-otp") { c ->
            val phone = c.body.optString("phone").trim()
            if (!checkCode(phone, c.body.optString("otp"))) throw StubError(400, "Invalid or expired code.")
            val user = users.values.firstOrNull { it.optString("phone") == phone }
                ?: JSONObject().put("id", newId("user")).put("phone", phone).put("displayName", "").also { users[it.getString("id")] = it }
            JSONObject().put("token", tokenFor(user.getString("id"))).put("user", user)
        }
        route("GET", "/me") { c -> JSONObject().put("user", user(c.me)) }
        route("POST", "/me/profile") { c ->
            val name = c.body.optString("displayName").trim()
            if (name.isEmpty()) throw StubError(400, "Name is required.")
            JSONObject().put("user", user(c.me).put("displayName", name))
        }
        route("GET", "/listings") { c -> JSONObject().put("listings", JSONArray(Search.filter(this, c.query).map { listingFor(it, c.userId) })) }
        route("GET", "/listings/{}") { c ->
            val l = listing(c.params[0])
            l.put("views", l.optInt("views") + 1)
            JSONObject().put("listing", listingFor(l, c.userId))
        }
        route("POST", "/media/sign-upload") { c ->
            c.me
            val key = newId(c.body.optString("kind", "media"))
            signed[key] = c.body.optString("contentType")
            JSONObject().put("objectKey", key).put("uploadUrl", "$baseUrl/upload/$key").put("viewUrl", "$baseUrl/media/$key")
        }
        route("PUT", "/upload/{}") { c ->
            val type = signed.remove(c.params[0]) ?: throw StubError(403, "Upload URL is not signed.")
            if (!c.contentType.startsWith(type)) throw StubError(400, "Content type does not match the signed upload.")
            media[c.params[0]] = StubBytes(type, c.rawBody)
            JSONObject()
        }
        route("GET", "/media/{}") { c -> media[c.params[0]] ?: throw StubError(404) }
        // LocationIQ's autocomplete, served from the place list shipped beside this file.
        route("GET", "/autocomplete") { c ->
            val q = c.query["q"].orEmpty().trim().lowercase()
            val limit = c.query["limit"]?.toIntOrNull() ?: 5
            JSONArray(Seed.places.filter { q.isNotEmpty() && (it.optString("display_place") + " " + it.optString("display_address")).lowercase().contains(q) }.take(limit))
        }
        Areas.register(this)
    }
}
