/*
 * Connects the app to the marketplace's JSON HTTP API and to the device's shared-preferences
 * storage through one repository. Suspend methods build a path and a JSONObject body and pass them
 * to getJson, postJson or postJsonMethod. Those helpers run the call on the IO dispatcher, add the
 * bearer token from the current session when asked, and turn the reply into a JSONObject or an
 * IllegalStateException with a readable message. Top-level JSONObject extensions then map replies
 * into model objects. Session, favourites, language, theme and browse mode are StateFlows that
 * start from stored preferences and are written back on each change, and a ConcurrentHashMap keeps
 * recent fetch results so the screens can redisplay them.
 */
package online.selvira.app.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import online.selvira.app.model.AppNotification
import online.selvira.app.model.AppVersionInfo
import online.selvira.app.model.AuthSession
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.model.BusinessPage
import online.selvira.app.model.CategoryStat
import online.selvira.app.model.ChatAttachment
import online.selvira.app.model.ChatContext
import online.selvira.app.model.ChatMessage
import online.selvira.app.model.ChatPeer
import online.selvira.app.model.ChatSummary
import online.selvira.app.model.Furnishing
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.ListerType
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingDraft
import online.selvira.app.model.ListingKind
import online.selvira.app.model.ListingReview
import online.selvira.app.model.ListingStatus
import online.selvira.app.model.MediaUpload
import online.selvira.app.model.OwnerStats
import online.selvira.app.model.PricePeriod
import online.selvira.app.model.PriceType
import online.selvira.app.model.PropertyType
import online.selvira.app.model.Region
import online.selvira.app.model.UserProfile
import online.selvira.app.model.VerificationStatus
import org.json.JSONArray
import org.json.JSONObject

/**
 * The default client waits 30 s to connect and 120 s between reads, and allows 600 s for writing a
 * request body. That long write limit covers the slow PUT of a large file, which uploadToSignedUrl
 * allows up to 100 MB.
 */
class ApiMarketplaceRepository(
    context: Context,
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(600, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Both keys are stored in the session preferences file. So signOut, which clears that file,
     * also throws away any saved listing draft and its wizard step.
     */
    companion object {
        private const val KEY_DRAFT = "listing_draft"

        private const val KEY_DRAFT_STEP = "listing_draft_step"
    }

    /**
     * Keeping only the application context means the repository never holds on to the Activity or
     * other context it was built with.
     */
    private val appContext = context.applicationContext
    /**
     * Two separate files are used. This one holds the token, the serialized user and the listing
     * draft, and signOut wipes it. localPrefs holds device settings, favourites and recently
     * viewed items, which survive signing out.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences("spacious_nepal_session", Context.MODE_PRIVATE)
    private val localPrefs: SharedPreferences = appContext.getSharedPreferences("spacious_nepal_local", Context.MODE_PRIVATE)
    /**
     * Shared media type for every JSON request body sent by postJson and postJsonMethod.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Each flow starts from its persisted value, so collectors see the stored setting right after
     * construction. loadSession runs during property initialization, so it relies on prefs being
     * declared and assigned above this line.
     */
    private val _session = MutableStateFlow(loadSession())
    /**
     * toSet makes a separate set, so later edits never touch the instance that SharedPreferences
     * returned. A missing key gives an empty set.
     */
    private val _favorites = MutableStateFlow(localPrefs.getStringSet("favorites", emptySet())?.toSet() ?: emptySet())
    /**
     * An empty string means no language has been chosen yet.
     */
    private val _language = MutableStateFlow(localPrefs.getString("language", "") ?: "")
    private val _themeMode = MutableStateFlow(localPrefs.getString("theme_mode", "system") ?: "system")
    /**
     * Any stored value other than "sale", including a missing one, maps to Rent.
     */
    private val _browseMode = MutableStateFlow(if (localPrefs.getString("browse_mode", "rent") == "sale") ListingKind.Sale else ListingKind.Rent)
    /**
     * A process-wide, untyped cache keyed by strings such as "feed_Rent", "listing_<id>", "chats",
     * "bookings" or "notifications". Fetch methods overwrite their entry on every success, and
     * only signOut empties the whole map.
     */
    private val memCache = ConcurrentHashMap<String, Any>()

    /**
     * T is erased, so the as? cast cannot fail here. A value of another type is returned unchanged
     * and only fails with ClassCastException where the caller uses it as T. A missing key yields
     * null.
     */
    fun <T> cached(key: String): T? = @Suppress("UNCHECKED_CAST") (memCache[key] as? T)
    /**
     * Overwrites any earlier value under the same key. ConcurrentHashMap rejects null, so callers
     * pass only non-null values.
     */
    fun cachePut(key: String, value: Any) { memCache[key] = value }

    /**
     * Read-only views of the flows. Only the setters and session methods of this class change
     * their values.
     */
    val session: StateFlow<AuthSession> = _session
    val favorites: StateFlow<Set<String>> = _favorites
    val themeMode: StateFlow<String> = _themeMode
    val language: StateFlow<String> = _language
    val browseMode: StateFlow<ListingKind> = _browseMode

    @Volatile
    private var encrypteToken: String = ""

    @Volatile
    private var encrypteUserId: String = ""

    /**
     * apply writes to disk in the background, while the flow changes at once, so observers react
     * before the value is on disk.
     */
    fun setLanguage(lang: String) {
        localPrefs.edit().putString("language", lang).apply()
        _language.value = lang
    }

    fun setThemeMode(mode: String) {
        localPrefs.edit().putString("theme_mode", mode).apply()
        _themeMode.value = mode
    }

    /**
     * Stores "sale" or "rent", the same two strings the constructor reads back into _browseMode.
     */
    fun setBrowseMode(kind: ListingKind) {
        val v = if (kind == ListingKind.Sale) "sale" else "rent"
        localPrefs.edit().putString("browse_mode", v).apply()
        _browseMode.value = kind
    }

    /**
     * add returns false when the id is already present, and then the id is removed instead. For
     * example, {a, b} toggled with b gives {a}, and toggled with c gives {a, b, c}. A new set is
     * built each time, so the value stored and emitted is never the one handed out before.
     */
    fun toggleFavorite(listingId: String) {
        val next = _favorites.value.toMutableSet().apply {
            if (!add(listingId)) remove(listingId)
        }
        localPrefs.edit().putStringSet("favorites", next).apply()
        _favorites.value = next
    }

    /**
     * A missing or malformed "user" string makes JSONObject throw, and runCatching then gives a
     * default UserProfile. The token is read separately and kept either way, so a stored token can
     * come back with a default profile.
     */
    private fun loadSession(): AuthSession {
        val token = prefs.getString("token", "").orEmpty()
        val user = prefs.getString("user", "").orEmpty()
        val profile = runCatching { JSONObject(user).toUserProfile() }.getOrDefault(UserProfile())
        return AuthSession(token, profile)
    }

    /**
     * Both the token and the user JSON are replaced in one edit, and the flow is published after
     * the edit has been queued. Every method that changes the user goes through here, so the
     * stored copy and the flow stay in step.
     */
    private fun saveSession(session: AuthSession) {
        prefs.edit()
            .putString("token", session.token)
            .putString("user", session.user.toJson().toString())
            .apply()
        _session.value = session
    }

    /** Clears the locally persisted session and the in-memory cache. */
    fun signOut() {
        // clear drops every key in the session file, including the listing draft and its step, not
        // only the token and user.
        prefs.edit().clear().apply()
        encrypteToken = ""
        encrypteUserId = ""
        // Emptying the cache keeps the next account from seeing lists fetched for the previous
        // one.
        memCache.clear()
        _session.value = AuthSession()
    }

    /**
     * Sent without a bearer token, since the user is not signed in yet. If the reply has no
     * "message", a fixed text is returned instead.
     */
    suspend fun requestPhoneOtp(phone: String): String {
        val response = postJson("/auth/request-otp", JSONObject().put("phone", phone))
        return response.optString("message", "OTP sent.")
    }

    suspend fun verifyPhoneOtp(phone: String, otp: String): AuthSession {
        val response = postJson(
            "/auth/verify-otp",
            JSONObject().put("phone", phone).put("otp", otp),
        )

        // getString and getJSONObject throw JSONException if the reply lacks "token" or "user".
        // That happens before saveSession, so the stored session is left unchanged, and the
        // exception reaches the caller without passing through toFriendly.
        val session = AuthSession(
            token = response.getString("token"),
            user = response.getJSONObject("user").toUserProfile(),
        )

        saveSession(session)
        return session
    }

    /**
     * Sends the user's email to the server for verification.
     * Requires a signed-in session.
     */
    suspend fun saveEmail(email: String): AuthSession {
        // Only the user part of the session is replaced. The token stays as it was.
        val response = postJson("/auth/send-email-verification", JSONObject().put("email", email), authenticated = true)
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
        // When signed out, this returns the current session without any network call.
        if (_session.value.token.isBlank()) return _session.value
        val response = getJson("/me", authenticated = true)
        val next = _session.value.copy(user = response.getJSONObject("user").toUserProfile())
        saveSession(next)
        return next
    }


    suspend fun listings(
        query: String,
        type: PropertyType?,
        near: GeoPointLite?,
        minPrice: Long?,
        maxPrice: Long?,
        kind: ListingKind?,
        furnishing: Furnishing?,
        period: PricePeriod?,
        sort: String,
        businessOnly: Boolean,
    ): List<Listing> {
        // Only the filters that are set are sent to the server.
        val params = buildList {
            // urlParam uses form encoding, so "lake view" is sent as "q=lake+view".
            if (query.isNotBlank()) add("q=${query.urlParam()}")
            type?.let { add("type=${it.name.lowercase()}") }
            furnishing?.let { add("furnishing=${it.name.lowercase()}") }
            period?.let { add("period=${it.name.lowercase()}") }
            if (sort.isNotBlank()) add("sort=$sort")
            if (businessOnly) add("business=only")
            kind?.let { add("kind=" + if (it == ListingKind.Sale) "sale" else "rent") }
            minPrice?.let { add("minPrice=$it") }
            maxPrice?.let { add("maxPrice=$it") }
            // "near me" centre, searched within a fixed 20 km radius.
            near?.let { add("lat=${it.lat}"); add("lng=${it.lng}"); add("radiusKm=20") }
        }
        // For example, query "flat" and kind Rent with nothing else set give
        // "/listings?q=flat&kind=rent". With no filters at all the path is just "/listings".
        val path = "/listings" + (if (params.isEmpty()) "" else params.joinToString("&", prefix = "?"))
        // The second argument is authenticated = true, so the bearer header is added when a token
        // exists.
        val arr = getJson(path, true).optJSONArray("listings")
        // A reply without a "listings" array gives an empty list rather than an error.
        val out = arr?.let { a -> (0 until a.length()).map { a.getJSONObject(it).toListing() } } ?: emptyList()
        // Cache the unfiltered feed per kind.
        if (query.isBlank() && type == null && near == null && minPrice == null && maxPrice == null &&
            furnishing == null && period == null && sort.isBlank() && !businessOnly && kind != null
        ) {
            // The key uses the enum name, e.g. "feed_Sale" or "feed_Rent". Any filtered search
            // leaves this entry untouched.
            cachePut("feed_${kind.name}", out)
        }
        return out
    }

    suspend fun listing(id: String): Listing {
        // urlPath encodes the id as one path segment, so a "/" inside it cannot change the route.
        val obj = getJson("/listings/${id.urlPath()}", true).getJSONObject("listing").toListing()
        cachePut("listing_$id", obj)
        // Recorded only after the fetch and parse succeed, so failed lookups never enter the
        // recently viewed list.
        recordRecentlyViewed(obj)
        return obj
    }

    // On-device "recently viewed": a small most-recent-first list of lightweight Listing
    // summaries, persisted to prefs so it survives app restarts. Best-effort; never throws.
    private fun recordRecentlyViewed(l: Listing) {
        // Any failure while reading or writing the stored JSON is swallowed, so opening a listing
        // never fails because of this history.
        try {
            val arr = JSONArray(localPrefs.getString("recently_viewed", "[]"))
            // Drop any existing entry for this listing (no duplicates), keep max 20.
            val kept = (0 until arr.length()).map { arr.getJSONObject(it) }.filter { it.optString("id") != l.id }
            val entry = JSONObject()
                .put("id", l.id).put("title", l.title).put("price", l.price)
                .put("photo", l.photoUrls.firstOrNull().orEmpty())
                .put("city", l.city).put("area", l.area)
                .put("kind", if (l.kind == ListingKind.Sale) "sale" else "rent")
                .put("pricePeriod", l.pricePeriod.name.lowercase())
                .put("type", l.propertyType.name.lowercase())
                .put("at", System.currentTimeMillis())
            // The new entry goes first, followed by at most 19 older ones, for 20 in total. For
            // example, with 20 stored and this listing not among them, the oldest entry is
            // dropped.
            val out = JSONArray().put(entry).apply { kept.take(19).forEach { put(it) } }
            localPrefs.edit().putString("recently_viewed", out.toString()).apply()
        } catch (_: Throwable) {}
    }

    // Lightweight summaries only (we don't keep full Listing JSON) — enough for a card.
    fun recentlyViewed(): List<Listing> = try {
        // A stored string that is not a JSON array, or an entry that is not an object, makes the
        // whole result an empty list.
        val arr = JSONArray(localPrefs.getString("recently_viewed", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Fields that were not stored take Listing's defaults. status is always set to
            // Approved, whatever the listing's real status was, and a blank stored photo gives an
            // empty photoUrls list.
            Listing(
                id = o.optString("id"), title = o.optString("title"),
                price = o.optLong("price"), photoUrls = listOf(o.optString("photo")).filter { it.isNotBlank() },
                city = o.optString("city"), area = o.optString("area"),
                kind = if (o.optString("kind") == "sale") ListingKind.Sale else ListingKind.Rent,
                pricePeriod = o.optString("pricePeriod").toPricePeriod(),
                propertyType = o.optString("type").toPropertyType(),
                status = ListingStatus.Approved,
            )
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * The result is cached under "owner_listings", overwriting the previous list.
     */
    suspend fun ownerListings(): List<Listing> {
        val arr = getJson("/owner/listings", true).optJSONArray("listings")
        val out = arr?.let { a -> (0 until a.length()).map { a.getJSONObject(it).toListing() } } ?: emptyList()
        cachePut("owner_listings", out)
        return out
    }


    suspend fun submitListing(draft: ListingDraft): Listing {
        // These checks run on the device and throw IllegalArgumentException before any request is
        // sent. They run in order: live GPS present, pin present, pin distance, then the draft's
        // own missing requirements.
        val live = draft.liveGps ?: throw IllegalArgumentException("Live GPS is required.")
        val pin = draft.confirmedPin ?: throw IllegalArgumentException("Confirmed pin is required.")
        // The pin is compared with the live GPS using the distance from GeoHash.distanceMeters.
        // For example, 150.0 passes and 150.1 fails.
        require(GeoHash.distanceMeters(live, pin) <= 150.0) {
            "Confirmed pin must be within 150 meters of live GPS."
        }
        // missingRequirements is called a second time, only to build the error message when the
        // check fails.
        require(draft.missingRequirements().isEmpty()) {
            "Missing: ${draft.missingRequirements().joinToString()}"
        }

        // The confirmed pin becomes lat/lng and the geohash, while the live GPS is sent
        // separately. price is the draft's string converted with toLong, which throws
        // NumberFormatException for non-numeric text. A null furnishing is sent as an empty
        // string.
        val body = JSONObject()
            .put("title", draft.title)
            .put("description", draft.description)
            .put("propertyType", draft.propertyType.name.lowercase(Locale.ROOT))
            .put("price", draft.price.toLong())
            .put("city", draft.city)
            .put("area", draft.area)
            .put("address", draft.address)
            .put("lat", pin.lat)
            .put("lng", pin.lng)
            .put("liveGpsLat", live.lat)
            .put("liveGpsLng", live.lng)
            .put("geohash", GeoHash.encode(pin))
            .put("amenities", JSONArray(draft.amenities))
            .put("requirements", JSONArray(draft.requirements))
            .put("listingKind", if (draft.kind == ListingKind.Sale) "sale" else "rent")
            .put("features", JSONArray(draft.features))
            .put("priceType", if (draft.priceType == PriceType.Negotiable) "negotiable" else "fixed")
            .put("furnishing", draft.furnishing?.name?.lowercase(Locale.ROOT).orEmpty())
            .put("pricePeriod", draft.pricePeriod.name.lowercase(Locale.ROOT))
            .put("listerType", if (draft.listerType == ListerType.Business) "business" else "owner")
            .put("businessName", draft.businessName)
            .put("ownerPhoneSecondary", draft.secondaryPhone)
            .put("photoUrls", JSONArray(draft.photoUrls))
            .put("liveVideoUrl", draft.liveVideoUrl)

        return postJson("/listings", body, authenticated = true)
            .getJSONObject("listing")
            .toListing()
    }

    /**
     * Returns the cached chat session token and user id, or requests new ones from the
     * server when no token is cached or [forceRefresh] is true.
     */
    suspend fun encrypteSession(forceRefresh: Boolean = false): Pair<String, String> {
        // Returns the cached pair without a request unless forceRefresh is set or no token is
        // cached yet.
        if (!forceRefresh && !encrypteToken.isBlank()) return encrypteToken to encrypteUserId
        val json = postJson("/encrypte/session", JSONObject(), authenticated = true)
        // getString throws if "token" is missing, and that happens before either field is
        // assigned. The user id falls back to an empty string through optString.
        encrypteToken = json.getString("token")
        encrypteUserId = json.optString("encrypteUserId")
        return encrypteToken to encrypteUserId
    }

    suspend fun startDm(targetUserId: String): String {
        val body = JSONObject().put("targetUserId", targetUserId)
        // Returns the channel id from the reply. getString throws JSONException if the reply has
        // none.
        return postJson("/chats/dm", body, authenticated = true).getString("channelId")
    }

    suspend fun chats(): List<ChatSummary> {
        val json = getJson("/chats", authenticated = true)
        val array = json.optJSONArray("chats")
        val result: List<ChatSummary> = if (array == null) emptyList() else (0 until array.length()).map { idx ->
            val obj = array.getJSONObject(idx)
            // Only the first element of "peers" becomes the summary's peer, and an absent or empty
            // array gives null. A missing "kind" becomes "dm", a missing "accepted" becomes false,
            // and missing counts and times become 0.
            ChatSummary(
                channelId        = obj.optString("channelId"),
                kind             = obj.optString("kind", "dm"),
                title            = obj.optString("title"),
                encrypteChannelId = obj.optString("encrypteChannelId"),
                accepted         = obj.optBoolean("accepted", false),
                unreadCount      = obj.optInt("unreadCount", 0),
                updatedAtMillis  = obj.optLong("updatedAtMillis"),
                lastReadAtMillis = obj.optLong("lastReadAtMillis"),
                peer = obj.optJSONArray("peers")?.takeIf { it.length() > 0 }?.let { p ->
                    val o = p.getJSONObject(0)
                    ChatPeer(
                        userId          = o.optString("userId"),
                        displayName     = o.optString("displayName"),
                        encrypteUserId  = o.optString("encrypteUserId"),
                        encrypteUsername = o.optString("encrypteUsername"),
                    )
                },
            )
        }
        // The mapped list is cached under "chats" even when it is empty.
        cachePut("chats", result)
        return result
    }

    /**
     * Unlike chats, this keeps every peer together with each peer's own accepted flag, and also
     * returns the caller's own chat user id.
     */
    suspend fun chatContext(channelId: String): ChatContext {
        val json = getJson("/chats/${channelId.urlPath()}/context", authenticated = true)
        val peers = json.optJSONArray("peers")?.let { array ->
            (0 until array.length()).map { idx ->
                val obj = array.getJSONObject(idx)
                ChatPeer(
                    userId           = obj.optString("userId"),
                    displayName      = obj.optString("displayName"),
                    encrypteUserId   = obj.optString("encrypteUserId"),
                    encrypteUsername = obj.optString("encrypteUsername"),
                    accepted         = obj.optBoolean("accepted", false),
                )
            }
        }.orEmpty()
        return ChatContext(
            channelId          = json.optString("channelId"),
            kind               = json.optString("kind", "dm"),
            accepted           = json.optBoolean("accepted", false),
            encrypteChannelId  = json.optString("encrypteChannelId"),
            myEncrypteUserId   = json.optString("myEncrypteUserId"),
            peers              = peers,
        )
    }

    /**
     * Sent as PUT. If the reply has no "encrypteChannelId", the id that was passed in is returned
     * instead.
     */
    suspend fun persistEncrypteChannel(channelId: String, encrypteChannelId: String): String {
        val body = JSONObject().put("encrypteChannelId", encrypteChannelId)
        val json = postJsonMethod("PUT", "/chats/${channelId.urlPath()}/encrypte-channel", body, authenticated = true)
        return json.optString("encrypteChannelId", encrypteChannelId)
    }


    /**
     * Failures are swallowed, so this marker can never break sending a message.
     */
    suspend fun markChatSent(channelId: String) {
        runCatching { postJson("/chats/${channelId.urlPath()}/sent", JSONObject(), true) }
    }

    /**
     * Sent as PATCH with the device clock's current epoch millis as the read time. Failures are
     * ignored.
     */
    suspend fun markChatRead(channelId: String) {
        runCatching {
            postJsonMethod("PATCH", "/chats/prefs", JSONObject()
                .put("channelId", channelId)
                .put("lastReadAt", System.currentTimeMillis()), true)
        }
    }

    /**
     * Unlike the mark calls above, failures here reach the caller.
     */
    suspend fun acceptChat(channelId: String) {
        postJson("/chats/${channelId.urlPath()}/accept", JSONObject(), true)
    }

    suspend fun chatMessages(channelId: String): List<ChatMessage> {
        // Asks for at most 80 messages. A reply without a "messages" array gives an empty list.
        val payload = getJson("/chats/${channelId.urlPath()}/messages?limit=80", true)
        val items = payload.optJSONArray("messages") ?: return emptyList()
        return (0 until items.length()).map { index -> items.getJSONObject(index).toChatMessage() }
    }

    /**
     * An empty replyToMessageId is sent as an empty string rather than left out. Attachments are
     * written with both path and url and both content type spellings by ChatAttachment.toJson.
     */
    suspend fun sendChatMessage(channelId: String, content: String, replyToMessageId: String = "", attachments: List<ChatAttachment> = emptyList()): ChatMessage {
        val payload = postJson("/chats/${channelId.urlPath()}/messages", JSONObject()
            .put("content", content)
            .put("replyToMessageId", replyToMessageId)
            .put("attachments", JSONArray(attachments.map { attachment -> attachment.toJson() })), true)
        return payload.getJSONObject("message").toChatMessage()
    }


    /**
     * Blank tokens are skipped without a request. Server or network failures are swallowed, and
     * the platform defaults to "android".
     */
    suspend fun registerNotificationToken(token: String, platform: String = "android") {
        if (token.isBlank()) return
        runCatching {
            postJson("/notification-tokens", JSONObject()
                .put("token", token)
                .put("platform", platform), true)
        }
    }

    /**
     * The messaging library is reached only through reflection, so the app compiles and runs
     * without it. If any class or method is missing, runCatching yields null and nothing is
     * registered. Tasks.await blocks the thread, which is why the work runs on the IO dispatcher.
     */
    suspend fun registerFirebaseTokenIfAvailable() = withContext(Dispatchers.IO) {
        // With no signed-in user, the token could not be sent with a bearer header, so the lookup
        // is skipped.
        if (_session.value.token.isBlank()) return@withContext
        // Fetches the Firebase messaging token through reflection
        val token = runCatching {
            val firebaseMessagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            // invoke is called with a null receiver because getInstance, like Tasks.await below,
            // is static.
            val messaging = firebaseMessagingClass.getMethod("getInstance").invoke(null)
            val task = firebaseMessagingClass.getMethod("getToken").invoke(messaging)
            val taskClass = Class.forName("com.google.android.gms.tasks.Task")
            val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
            // A result that is not a String becomes null through as?, and is then treated as no
            // token.
            tasksClass.getMethod("await", taskClass).invoke(null, task) as? String
        }.getOrNull()
        if (!token.isNullOrBlank()) registerNotificationToken(token)
    }


    // Returns (cooldownMinutes, rentDailyLimit, saleDailyLimit).
    suspend fun bookingLimits(): Triple<Int, Int, Int> {
        // The first successful reply is cached until signOut clears the cache, so later calls make
        // no request.
        val cacheKey = "booking_limits"
        cached<Triple<Int, Int, Int>>(cacheKey)?.let { return it }

        val json = getJson("/config", authenticated = true)
        // A reply without "bookingLimits" uses the defaults 60 minutes, 3 rent and 2 sale requests
        // per day. A missing single field falls back the same way.
        val limits = json.optJSONObject("bookingLimits") ?: JSONObject()
        return Triple(
            limits.optInt("cooldownMinutes", 60),
            limits.optInt("rentDailyLimit", 3),
            limits.optInt("saleDailyLimit", 2)
        ).also {
            cachePut(cacheKey, it)
        }
    }

    /**
     * Blank check-in or check-out dates are left out of the body entirely rather than sent as
     * empty strings.
     */
    suspend fun requestBooking(
        listingId: String,
        checkIn: String = "",
        checkOut: String = ""
    ): Booking {
        val body = JSONObject().put("listingId", listingId)
        if (checkIn.isNotBlank()) body.put("checkIn", checkIn)
        if (checkOut.isNotBlank()) body.put("checkOut", checkOut)
        return postJson("/bookings", body, authenticated = true)
            .getJSONObject("booking")
            .toBooking()
    }
    /**
     * Returns the server's message, or an empty string if it sends none.
     */
    suspend fun blockUser(userId: String): String {
        val json = postJson("/users/${userId.urlPath()}/block", JSONObject(), authenticated = true)
        return json.optString("message")
    }

    /**
     * The reply's user replaces the stored profile, so business status changes show up through the
     * session flow at once.
     */
    suspend fun submitBusinessVerification(
        businessName: String,
        businessType: String,
        docUrl: String
    ): String {
        val body = JSONObject()
            .put("businessName", businessName)
            .put("businessType", businessType)
            .put("docUrl", docUrl)
        val json = postJson("/business/verification", body, authenticated = true)
        saveSession(_session.value.copy(user = json.getJSONObject("user").toUserProfile()))
        return json.optString("message")
    }


    /**
     * The loop runs zero times when "reviews" is missing, so array!! is only reached when array is
     * non-null. Missing fields in a review become 0 or empty strings.
     */
    suspend fun listingReviews(listingId: String): List<ListingReview> {
        val json = getJson("/listings/${listingId.urlPath()}/reviews", authenticated = true)
        val array = json.optJSONArray("reviews")
        return buildList {
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(i)
                add(
                    ListingReview(
                        rating = item.optInt("rating"),
                        comment = item.optString("comment"),
                        reviewerName = item.optString("reviewerName"),
                        createdAtMillis = item.optLong("createdAtMillis")
                    )
                )
            }
        }
    }

    suspend fun submitReview(bookingId: String, rating: Int, comment: String): String {
        val body = JSONObject()
            .put("bookingId", bookingId)
            .put("rating", rating)
            .put("comment", comment)
        val json = postJson("/reviews", body, authenticated = true)
        return json.optString("message")
    }

    /**
     * kind is sent as "sale" or "rent", and the result is cached per kind under keys like
     * "trending_Rent".
     */
    suspend fun trendingCategories(kind: ListingKind): List<CategoryStat> {
        val kindParam = if (kind == ListingKind.Sale) "sale" else "rent"
        val json = getJson("/categories/trending?kind=$kindParam", authenticated = true)
        val array = json.optJSONArray("trending")
        val result = buildList {
            for (i in 0 until (array?.length() ?: 0)) {
                val item = array!!.getJSONObject(i)
                // Entries with an unknown property type are skipped.
                val type = PropertyType.entries.firstOrNull {
                    it.name.equals(item.optString("type"), ignoreCase = true)
                } ?: continue
                add(CategoryStat(type = type, count = item.optInt("count")))
            }
        }
        cachePut("trending_${kind.name}", result)
        return result
    }

    suspend fun notifications(): List<AppNotification> {
        val json = getJson("/notifications", true)
        val arr = json.optJSONArray("notifications")
        val n = arr?.length() ?: 0
        val out = ArrayList<AppNotification>(n)
        // When "data" is null, every data-derived field becomes an empty string, or 0 for rating.
        // For example, data without "bookingId" and linkType "owner_booking" with linkId "b7"
        // gives bookingId "b7". chatChannelId checks chatChannelId, then channelId in data, then
        // linkId for "chat" links.
        for (i in 0 until n) {
            val o = arr!!.getJSONObject(i)
            val data = o.optJSONObject("data")
            val linkType = o.optString("linkType")
            val linkId = o.optString("linkId")
            // Ids missing from the data payload fall back to linkId when the link type matches.
            out += AppNotification(
                id = o.optString("id"),
                type = o.optString("type"),
                listingTitle = (data?.optString("listingTitle") ?: ""),
                rating = (data?.optInt("rating") ?: 0),
                linkType = linkType,
                linkId = linkId,
                bookingId = (data?.optString("bookingId") ?: "")
                    .ifBlank { if (linkType == "booking" || linkType == "owner_booking") linkId else "" },
                listingId = (data?.optString("listingId") ?: "")
                    .ifBlank { if (linkType == "listing") linkId else "" },
                chatChannelId = (data?.optString("chatChannelId") ?: "")
                    .ifBlank { data?.optString("channelId") ?: "" }
                    .ifBlank { if (linkType == "chat") linkId else "" },
                requestId = (data?.optString("requestId") ?: "")
                    .ifBlank { if (linkType == "login_request") linkId else "" },
                deviceLabel = (data?.optString("deviceLabel") ?: ""),
                read = o.optBoolean("read", false),
                createdAtMillis = o.optLong("createdAtMillis"),
            )
        }
        // The list is cached so markCachedNotificationsRead can flip read flags without a refetch.
        cachePut("notifications", out); return out
    }

    /**
     * Unlike the other id paths, requestId is inserted as it is, without urlPath. Failures reach
     * the caller.
     */
    suspend fun approveLoginRequest(requestId: String) {
        postJson("/auth/login-request/$requestId/approve", JSONObject(), true)
    }

    suspend fun denyLoginRequest(requestId: String) {
        postJson("/auth/login-request/$requestId/deny", JSONObject(), true)
    }

    /**
     * The server call's failure is ignored, and the cached list is marked read either way.
     */
    suspend fun markNotificationsRead() {
        runCatching { postJson("/notifications/read", JSONObject(), true) }
        markCachedNotificationsRead()
    }

    /**
     * Does nothing unless a notifications list is already cached. Each item is copied with read =
     * true.
     */
    private fun markCachedNotificationsRead() {
        cached<List<AppNotification>>("notifications")?.let { list ->
            cachePut("notifications", list.map { it.copy(read = true) })
        }
    }

    /**
     * Fetched without a bearer token. Missing fields become 0 or empty strings, and request
     * failures throw rather than returning null.
     */
    suspend fun checkAppVersion(): AppVersionInfo? {
        val json = getJson("/app/version", authenticated = false)
        return AppVersionInfo(
            versionCode = json.optInt("versionCode"),
            versionName = json.optString("versionName"),
            apkUrl = json.optString("apkUrl"),
            changelog = json.optString("changelog"),
        )
    }

    suspend fun downloadUpdateApk(url: String, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            // Every earlier file in the updates folder is deleted first, so only the new download
            // remains, always under the same name.
            val dir = File(appContext.cacheDir, "updates")
            dir.mkdirs()
            dir.listFiles()?.forEach { it.delete() }
            val out = File(dir, "spacious-update.apk")
            val request = Request.Builder().url(url).get().build()
            // Runs on IO because execute and the stream copy block. A failed HTTP status throws
            // before any bytes are written.
            http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("Download failed (${resp.code}).")
                val body = resp.body ?: error("Empty download.")
                // contentLength is -1 when the server sends no length. In that case no progress is
                // reported until the final 1f.
                val total = body.contentLength()
                body.byteStream().use { input ->
                    out.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var read: Int
                        var done = 0L
                        // read returns -1 at end of stream, which ends the loop. For example, with
                        // total 1,000,000 the first 65,536-byte chunk reports about 0.066.
                        while (input.read(buf).also { read = it } >= 0) {
                            output.write(buf, 0, read)
                            done += read
                            // onProgress is invoked on the IO thread, so a callback that touches
                            // the UI must switch threads itself.
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            onProgress(1f)
            out
        }

    suspend fun ownerStats(): OwnerStats {
        // getJSONObject throws JSONException if the reply has no "stats" object. Missing counters
        // inside it become 0.
        val body = getJson("/owner/stats", authenticated = true).getJSONObject("stats")
        return OwnerStats(
            listings = body.optInt("listings"),
            liveListings = body.optInt("liveListings"),
            totalViews = body.optLong("totalViews"),
            requests = body.optInt("requests"),
            accepted = body.optInt("accepted"),
            acceptanceRate = body.optInt("acceptanceRate"),
        ).also { cachePut("owner_stats", it) }
    }

    /**
     * A missing "bookings" array gives an empty list, which is still cached under "bookings".
     */
    suspend fun bookings(): List<Booking> = getJson("/bookings", authenticated = true).optJSONArray("bookings")
        ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toBooking() } }
        .orEmpty().also { cachePut("bookings", it) }

    suspend fun ownerBookings(): List<Booking> = getJson("/owner/bookings", authenticated = true).optJSONArray("bookings")
        ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toBooking() } }
        .orEmpty().also { cachePut("owner_bookings", it) }

    /**
     * accepted = true posts to ".../accept", and false posts to ".../reject". Both return the
     * updated booking.
     */
    suspend fun respondToBooking(bookingId: String, accepted: Boolean): Booking {
        val action = if (accepted) "accept" else "reject"
        val body = postJson("/owner/bookings/${bookingId.urlPath()}/$action", JSONObject(), authenticated = true)
        return body.getJSONObject("booking").toBooking()
    }

    suspend fun cancelBooking(bookingId: String): Booking {
        val body = postJson("/bookings/${bookingId.urlPath()}/cancel", JSONObject(), authenticated = true)
        return body.getJSONObject("booking").toBooking()
    }

    suspend fun completeBooking(bookingId: String): Booking {
        val body = postJson("/owner/bookings/${bookingId.urlPath()}/complete", JSONObject(), authenticated = true)
        return body.getJSONObject("booking").toBooking()
    }

    /**
     * The cache key uses the raw ownerId, e.g. "business_42", not the encoded form used in the
     * path.
     */
    suspend fun businessListings(ownerId: String): BusinessPage {
        val body = getJson("/businesses/${ownerId.urlPath()}/listings", authenticated = true)
        val business = body.getJSONObject("business")
        return BusinessPage(
            ownerId = business.optString("ownerId"),
            businessName = business.optString("businessName"),
            businessType = business.optString("businessType"),
            verified = business.optBoolean("verified", false),
            listingCount = business.optInt("listingCount"),
            listings = body.optJSONArray("listings")
                ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toListing() } }
                .orEmpty(),
        ).also { cachePut("business_$ownerId", it) }
    }

    /**
     * Only Paused, Approved and Rented can be sent. Any other status throws IllegalStateException
     * through error before a request is made.
     */
    suspend fun setOwnerListingStatus(listingId: String, status: ListingStatus): Listing {
        val apiStatus = when (status) {
            ListingStatus.Paused -> "paused"
            ListingStatus.Approved -> "approved"
            ListingStatus.Rented -> "rented"
            else -> error("Unsupported status change.")
        }
        val body = postJson("/owner/listings/${listingId.urlPath()}/status", JSONObject().put("status", apiStatus), authenticated = true)
        return body.getJSONObject("listing").toListing()
    }

    suspend fun updateDisplayName(displayName: String): AuthSession {
        val body = postJson(
            "/me/profile",
            JSONObject().put("displayName", displayName),
            authenticated = true,
        )
        val session = _session.value.copy(user = body.getJSONObject("user").toUserProfile())
        saveSession(session)
        return session
    }

    /**
     * Unlike submitBusinessVerification, this does not refresh the stored user, so a changed
     * verification status appears only after refreshMe.
     */
    suspend fun submitOwnerVerification(
        idFrontUrl: String,
        idBackUrl: String,
        selfieVideoUrl: String,
    ): String {
        val body = JSONObject()
            .put("governmentIdFrontUrl", idFrontUrl)
            .put("governmentIdBackUrl", idBackUrl)
            .put("selfieVideoUrl", selfieVideoUrl)
        val result = postJson("/owner-verifications", body, authenticated = true)
        return result.optString("message", "Owner verification submitted.")
    }

    /**
     * First of two upload steps: the server returns the upload URL, view URL and object key that
     * uploadBytes then uses.
     */
    suspend fun createMediaUpload(kind: String, contentType: String): MediaUpload {
        val body = JSONObject()
            .put("kind", kind)
            .put("contentType", contentType)
        return postJson("/media/sign-upload", body, authenticated = true).toMediaUpload()
    }

    suspend fun uploadToSignedUrl(uri: Uri, contentType: String, upload: MediaUpload): String = withContext(Dispatchers.IO) {
        // Fast pre-check before loading the file into memory: if the content resolver reports a
        // size larger than 100 MB, reject immediately without allocating the bytes at all.
        val reportedSize = runCatching {
            // statSize is -1 for descriptors without a known size, and failures to open become
            // null. Both give -1, which skips the check.
            appContext.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
        }.getOrNull() ?: -1L
        // 104,857,600 bytes is 100 × 1024 × 1024. The check rejects only sizes the resolver
        // reports; an unknown size goes on to a full read.
        if (reportedSize > 104_857_600L) {
            throw IllegalStateException("File is too large. Please choose something under 100 MB.")
        }

        // The whole file is read into memory before the PUT, and a null stream from the resolver
        // becomes an IllegalStateException.
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: throw IllegalStateException("Could not read selected file.")
        uploadBytes(bytes, contentType, upload)
    }

    /** Upload a listing photo after on-device compression to JPEG. */
    suspend fun uploadListingPhoto(uri: Uri): String = withContext(Dispatchers.IO) {
        // The bytes are compressed before the upload is signed, and the same "image/jpeg" type is
        // passed both to createMediaUpload and to the PUT.
        val bytes = ImageCompressor.compress(appContext, uri)
        val upload = createMediaUpload("listing_photo", "image/jpeg")
        uploadBytes(bytes, "image/jpeg", upload)
    }

    /** Upload a business document image after on-device compression to JPEG. */
    suspend fun uploadBusinessDoc(uri: Uri): String = withContext(Dispatchers.IO) {
        val bytes = ImageCompressor.compress(appContext, uri)
        val upload = createMediaUpload("business_doc", "image/jpeg")
        uploadBytes(bytes, "image/jpeg", upload)
    }

    /**
     * Upload a chat attachment: images are compressed to JPEG first, other files are sent as they are.
     * The returned [ChatAttachment] uses the uploaded file's URL for both its path and url.
     */
    suspend fun uploadChatAttachment(uri: Uri): ChatAttachment = withContext(Dispatchers.IO) {
        // A null type from the resolver becomes "application/octet-stream", which counts as a
        // non-image file.
        val resolverType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        val isImage = resolverType.startsWith("image/")
        val kind = "chat_attachment"
        // Images are recompressed, so their upload type becomes image/jpeg whatever the source
        // format was.
        val contentType = if (isImage) "image/jpeg" else resolverType
        val upload = createMediaUpload(kind, contentType)
        val viewUrl = if (isImage) {
            val bytes = ImageCompressor.compress(appContext, uri)
            uploadBytes(bytes, "image/jpeg", upload)
        } else {
            // This nested call switches to IO again, which is harmless since the code is already
            // on IO.
            uploadToSignedUrl(uri, contentType, upload)
        }
        val name = displayName(uri).ifBlank { "attachment" }
        // Name and size come from the original uri, so for images the size is that of the source
        // file, not the compressed bytes. An unknown size is 0.
        val size = contentSize(uri)
        ChatAttachment(path = viewUrl, url = viewUrl, name = name, contentType = contentType, size = size)
    }

    /**
     * Blocking PUT of the bytes to the signed URL. Every caller in this class runs it inside
     * Dispatchers.IO. It returns the view URL, or the object key when the view URL is blank.
     */
    private fun uploadBytes(bytes: ByteArray, contentType: String, upload: MediaUpload): String {
        val request = Request.Builder()
            .url(upload.uploadUrl)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        // A failed status throws IllegalStateException with the code. Network exceptions pass
        // through unchanged, because toFriendly is not applied here.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Upload failed (${response.code}).")
        }
        return upload.viewUrl.ifBlank { upload.objectKey }
    }


    /**
     * Any resolver failure, a missing row or a null value all give an empty string.
     */
    private fun displayName(uri: Uri): String {
        return runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else ""
                }
        }.getOrNull().orEmpty()
    }

    /**
     * A missing row or a query failure gives 0. A null size column also reads as 0, since
     * Cursor.getLong returns 0 for null.
     */
    private fun contentSize(uri: Uri): Long {
        return runCatching {
            appContext.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getLong(0) else 0L
                }
        }.getOrNull() ?: 0L
    }

    // ── Listing draft persistence ─────────────────────────────────────────────

    fun saveDraft(draft: ListingDraft) {
        // Replaces any earlier draft. It is stored in the session file, so signOut discards it.
        prefs.edit().putString(KEY_DRAFT, draft.toJson().toString()).apply()
    }

    fun loadDraft(): ListingDraft? {
        val raw = prefs.getString(KEY_DRAFT, null) ?: return null
        // A draft that no longer parses as JSON becomes null instead of throwing.
        return runCatching { JSONObject(raw).toListingDraft() }.getOrNull()
    }

    fun saveDraftStep(step: Int) {
        prefs.edit().putInt(KEY_DRAFT_STEP, step).apply()
    }

    /**
     * 0 is returned when no step was ever saved.
     */
    fun loadDraftStep(): Int = prefs.getInt(KEY_DRAFT_STEP, 0)

    fun clearDraft() {
        // Removes the draft and its step in one edit, so a step is never kept without its draft.
        prefs.edit().remove(KEY_DRAFT).remove(KEY_DRAFT_STEP).apply()
    }

    // ── Report ────────────────────────────────────────────────────────────────

    suspend fun report(targetType: String, targetId: String, reason: String): String {
        val body = JSONObject()
            .put("targetType", targetType)
            .put("targetId", targetId)
            .put("reason", reason)
        // Returns the server's message, or a fixed confirmation text if it sends none.
        val response = postJson("/reports", body, authenticated = true)
        return response.optString("message", "Report submitted.")
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    private suspend fun getJson(path: String, authenticated: Boolean = false): JSONObject =
        withContext(Dispatchers.IO) {
            // The blocking call runs on IO. runCatching covers both the network call and JSON
            // parsing, and toFriendly then turns any failure into an IllegalStateException with a
            // user-facing message.
            val builder = Request.Builder().url(apiUrl(path)).get()
            if (authenticated) addBearer(builder)
            runCatching {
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

    /**
     * Same as postJson but with an explicit HTTP method, used here for PUT and PATCH.
     */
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

    /**
     * With a blank token no header is added, and the request goes out without one.
     */
    private fun addBearer(builder: Request.Builder) {
        val token = _session.value.token
        if (token.isNotBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
    }

    /**
     * Trailing slashes are trimmed from baseUrl because every path here starts with "/". For
     * example, "base/" and "/me" give "base/me".
     */
    private fun apiUrl(path: String): String = baseUrl.trimEnd('/') + path
}

/**
 * The body is read once, before the status check, so both branches can use the text. On success a
 * blank body becomes an empty JSONObject, while text that is not JSON throws JSONException, which
 * toFriendly turns into the generic message.
 */
internal fun Response.toJsonOrThrow(): JSONObject {
    val text = body?.string().orEmpty()
    if (!isSuccessful) {
        // A missing "error" field gives an empty string, and a non-JSON body gives null. Both fall
        // through to the fixed texts below.
        val serverError = runCatching { JSONObject(text).optString("error") }.getOrNull()
        throw IllegalStateException(
            when (code) {
                // For example, a 404 with {"error":"Listing removed"} shows "Listing removed", and
                // a 404 with an HTML body shows "Not found.". For 5xx the server text is always
                // ignored.
                429 -> serverError?.takeIf { it.isNotBlank() } ?: "Too many requests. Please wait a moment."
                401, 403 -> serverError?.takeIf { it.isNotBlank() } ?: "Your session expired. Please sign in again."
                404 -> serverError?.takeIf { it.isNotBlank() } ?: "Not found."
                in 500..599 -> "Something went wrong on our side. Please try again shortly."
                else -> serverError?.takeIf { it.isNotBlank() } ?: "Request could not be completed. Please try again."
            },
        )
    }
    return if (text.isBlank()) JSONObject() else JSONObject(text)
}

/**
 * IllegalStateException passes through unchanged, so messages built by toJsonOrThrow reach the UI.
 * IOException becomes the no-connection text, and anything else, such as JSONException, becomes
 * the generic one.
 */
internal fun Throwable.toFriendly(): Throwable = if (this is IllegalStateException) {
    this
} else {
    IllegalStateException(
        when (this) {
            is IOException -> "No internet connection. Check your network and try again."
            else -> "Could not reach Selvira. Please try again."
        },
    )
}

/**
 * Form encoding for query values: "a b&c" becomes "a+b%26c".
 */
internal fun String.urlParam(): String = URLEncoder.encode(this, "UTF-8")

/**
 * For path segments "+" is not a space, so it is replaced by "%20". For example, "a b/c" becomes
 * "a%20b%2Fc".
 */
internal fun String.urlPath(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

/**
 * An empty or missing "roles" array becomes ["client"], and a missing businessStatus becomes
 * "not_submitted".
 */
internal fun JSONObject.toUserProfile() = UserProfile(
    id = optString("id"),
    displayName = optString("displayName"),
    phone = optString("phone"),
    email = optString("email"),
    emailVerified = optBoolean("emailVerified", false),
    roles = optJSONArray("roles").toList { optString(it) }.ifEmpty { listOf("client") },
    ownerVerificationStatus = optString("ownerVerificationStatus").toVerificationStatus(),
    businessName = optString("businessName"),
    businessType = optString("businessType"),
    businessStatus = optString("businessStatus", "not_submitted"),
    suspended = optBoolean("suspended", false),
)

/**
 * Writes the same keys and value strings that toUserProfile reads, so a saved session reads back
 * to the same profile.
 */
private fun UserProfile.toJson(): JSONObject = JSONObject()
.put("id", id)
.put("displayName", displayName)
.put("phone", phone)
.put("email", email)
.put("emailVerified", emailVerified)
.put("roles", JSONArray(roles))
.put("ownerVerificationStatus", ownerVerificationStatus.apiValue())
.put("businessName", businessName)
.put("businessType", businessType)
.put("businessStatus", businessStatus)
.put("suspended", suspended)

/**
 * Missing "lat" or "lng" take Region's defaults. bedrooms, bathrooms and areaSqft are null unless
 * the key is present and not JSON null, and any listingKind other than "sale" maps to Rent.
 */
internal fun JSONObject.toListing() = Listing(
    id = optString("id"),
    ownerId = optString("ownerId"),
    ownerName = optString("ownerName"),
    ownerPhone = optString("ownerPhone"),
    title = optString("title"),
    description = optString("description"),
    propertyType = optString("propertyType").toPropertyType(),
    price = optLong("price"),
    currency = optString("currency", "NPR"),
    city = optString("city"),
    area = optString("area"),
    address = optString("address"),
    location = GeoPointLite(
        lat = optDouble("lat", Region.defaultLat),
        lng = optDouble("lng", Region.defaultLng),
    ),
    geohash = optString("geohash"),
    amenities = optJSONArray("amenities").toList { optString(it) },
    requirements = optJSONArray("requirements").toList { optString(it) },
    kind = if (optString("listingKind") == "sale") ListingKind.Sale else ListingKind.Rent,
    bedrooms = if (has("bedrooms") && !isNull("bedrooms")) optInt("bedrooms") else null,
    bathrooms = if (has("bathrooms") && !isNull("bathrooms")) optInt("bathrooms") else null,
    areaSqft = if (has("areaSqft") && !isNull("areaSqft")) optInt("areaSqft") else null,
    adminNotes = optString("adminNotes"),
    features = optJSONArray("features").toList { optString(it) },
    priceType = if (optString("priceType") == "negotiable") PriceType.Negotiable else PriceType.Fixed,
    furnishing = optString("furnishing").toFurnishing(),
    pricePeriod = optString("pricePeriod").toPricePeriod(),
    listerType = if (optString("listerType") == "business") ListerType.Business else ListerType.Owner,
    businessName = optString("businessName"),
    businessVerified = optBoolean("businessVerified", false),
    rating = optDouble("rating", 0.0),
    reviewCount = optInt("reviewCount"),
    nearArea = optString("nearArea"),
    ownerPhoneSecondary = optString("ownerPhoneSecondary"),
    commissionAmount = optLong("commissionAmount"),
    photoUrls = optJSONArray("photoUrls").toList { optString(it) },
    liveVideoUrl = optString("liveVideoUrl"),
    activeBookingId = optString("activeBookingId"),
    contactUnlocked = optBoolean("contactUnlocked", false),
    status = optString("status").toListingStatus(),
    availableFrom = optString("availableFrom"),
    createdAtMillis = optLong("createdAtMillis"),
    updatedAtMillis = optLong("updatedAtMillis"),
)

/**
 * Unknown or missing statuses map to Requested through toBookingStatus, and flags default to false
 * when absent.
 */
internal fun JSONObject.toBooking() = Booking(
    id = optString("id"),
    listingId = optString("listingId"),
    listingTitle = optString("listingTitle"),
    listingPhotoUrl = optString("listingPhotoUrl"),
    listingPrice = optLong("listingPrice"),
    listingArea = optString("listingArea"),
    listingCity = optString("listingCity"),
    listingKind = if (optString("listingKind") == "sale") ListingKind.Sale else ListingKind.Rent,
    listingPricePeriod = optString("listingPricePeriod").toPricePeriod(),
    checkIn = optString("checkIn"),
    checkOut = optString("checkOut"),
    clientId = optString("clientId"),
    ownerId = optString("ownerId"),
    chatChannelId = optString("chatChannelId"),
    status = optString("status").toBookingStatus(),
    contactUnlocked = optBoolean("contactUnlocked", false),
    ownerPhone = optString("ownerPhone"),
    ownerPhoneSecondary = optString("ownerPhoneSecondary"),
    commissionAmount = optLong("commissionAmount"),
    cancelledBy = optString("cancelledBy"),
    canClientCancel = optBoolean("canClientCancel", false),
    reviewed = optBoolean("reviewed", false),
    canReview = optBoolean("canReview", false),
    createdAtMillis = optLong("createdAtMillis"),
    updatedAtMillis = optLong("updatedAtMillis"),
)

/**
 * Local draft format, read back by toListingDraft. Its keys differ from the submitListing body:
 * "kind" instead of "listingKind", "secondaryPhone", and "pinLat"/"pinLng". propertyType is stored
 * as the enum name.
 */
private fun ListingDraft.toJson(): JSONObject = JSONObject()
.put("title", title)
.put("description", description)
.put("propertyType", propertyType.name)
.put("price", price)
.put("city", city)
.put("area", area)
.put("address", address)
.apply {
    // Coordinates are written only when present. toListingDraft checks for "liveGpsLat" and
    // "pinLat" to decide whether to restore each point.
    liveGps?.let { put("liveGpsLat", it.lat).put("liveGpsLng", it.lng) }
    confirmedPin?.let { put("pinLat", it.lat).put("pinLng", it.lng) }
}
.put("photoUrls", JSONArray(photoUrls))
.put("liveVideoUrl", liveVideoUrl)
.put("amenities", JSONArray(amenities))
.put("requirements", JSONArray(requirements))
.put("kind", if (kind == ListingKind.Sale) "sale" else "rent")
.put("features", JSONArray(features))
.put("priceType", if (priceType == PriceType.Negotiable) "negotiable" else "fixed")
.put("furnishing", furnishing?.name?.lowercase().orEmpty())
.put("pricePeriod", pricePeriod.name.lowercase())
.put("listerType", if (listerType == ListerType.Business) "business" else "owner")
.put("businessName", businessName)
.put("secondaryPhone", secondaryPhone)

/**
 * price is read back as a string. A missing city takes a fixed default city, and propertyType is
 * matched case-insensitively against the stored enum name.
 */
internal fun JSONObject.toListingDraft() = ListingDraft(
    title = optString("title"),
    description = optString("description"),
    propertyType = optString("propertyType").toPropertyType(),
    kind = if (optString("kind") == "sale") ListingKind.Sale else ListingKind.Rent,
    requirements = optJSONArray("requirements").toList { optString(it) },
    features = optJSONArray("features").toList { optString(it) },
    priceType = if (optString("priceType") == "negotiable") PriceType.Negotiable else PriceType.Fixed,
    furnishing = optString("furnishing").toFurnishing(),
    pricePeriod = optString("pricePeriod").toPricePeriod(),
    listerType = if (optString("listerType") == "business") ListerType.Business else ListerType.Owner,
    businessName = optString("businessName"),
    secondaryPhone = optString("secondaryPhone"),
    price = optString("price"),
    city = optString("city", "Kathmandu"),
    area = optString("area"),
    address = optString("address"),
    liveGps = if (has("liveGpsLat")) GeoPointLite(optDouble("liveGpsLat"), optDouble("liveGpsLng")) else null,
    confirmedPin = if (has("pinLat")) GeoPointLite(optDouble("pinLat"), optDouble("pinLng")) else null,
    photoUrls = optJSONArray("photoUrls").toList { optString(it) },
    liveVideoUrl = optString("liveVideoUrl"),
    amenities = optJSONArray("amenities").toList { optString(it) },
)

/**
 * Missing fields become empty strings, and uploadBytes then falls back from viewUrl to objectKey.
 */
internal fun JSONObject.toMediaUpload() = MediaUpload(
    objectKey = optString("objectKey"),
    uploadUrl = optString("uploadUrl"),
    viewUrl = optString("viewUrl"),
)

/**
 * The sender id falls back to "senderExternalUserId" when "senderEncrypteUserId" is absent. Each
 * attachment must be an object, or getJSONObject throws.
 */
internal fun JSONObject.toChatMessage() = ChatMessage(
    id = optString("id"),
    content = optString("content"),
    senderEncrypteUserId = optString("senderEncrypteUserId", optString("senderExternalUserId")),
    senderName = optString("senderName"),
    mine = optBoolean("mine", false),
    replyToMessageId = optString("replyToMessageId"),
    attachments = optJSONArray("attachments").toList { getJSONObject(it).toChatAttachment() },
    // An ISO "createdAt" wins; an unparsable one yields 0, a missing one falls back to "createdAtMillis".
    createdAtMillis = optString("createdAt").takeIf { it.isNotBlank() }?.let {
        runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L)
    } ?: optLong("createdAtMillis", 0L),
)

/**
 * path and url each fall back to the other, so one of them is enough. contentType accepts either
 * spelling, and a missing name becomes "Attachment".
 */
private fun JSONObject.toChatAttachment() = ChatAttachment(
    path = optString("path", optString("url")),
    url = optString("url", optString("path")),
    name = optString("name", "Attachment"),
    contentType = optString("contentType", optString("content_type")),
    size = optLong("size", 0L),
)

/**
 * Writes both content type spellings and fills a blank path or url from the other, matching what
 * toChatAttachment accepts.
 */
private fun ChatAttachment.toJson(): JSONObject = JSONObject()
.put("path", path.ifBlank { url })
.put("url", url.ifBlank { path })
.put("name", name)
.put("contentType", contentType)
.put("content_type", contentType)
.put("size", size)

/**
 * A null array gives an empty list, and block runs once per index with the array as receiver.
 */
private fun <T> JSONArray?.toList(block: JSONArray.(Int) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { block(it) }
}

/**
 * Case-insensitive match on the enum name. Unknown or empty strings map to Other.
 */
internal fun String.toPropertyType(): PropertyType = PropertyType.entries.firstOrNull { it.name.equals(this, ignoreCase = true) }
?: PropertyType.Other

/**
 * "semi" is the stored form of Semi. Anything else, including an empty string, gives null, meaning
 * furnishing was not set.
 */
private fun String.toFurnishing(): Furnishing? = when (lowercase()) {
    "furnished" -> Furnishing.Furnished
    "semi" -> Furnishing.Semi
    "unfurnished" -> Furnishing.Unfurnished
    else -> null
}

/**
 * Anything unmatched, including "month" and the empty string, becomes Month.
 */
internal fun String.toPricePeriod(): PricePeriod = when (lowercase()) {
    "day" -> PricePeriod.Day
    "week" -> PricePeriod.Week
    "year" -> PricePeriod.Year
    else -> PricePeriod.Month
}

/**
 * The match is exact and case-sensitive. Unknown values map to Draft.
 */
private fun String.toListingStatus(): ListingStatus = when (this) {
    "pending_review" -> ListingStatus.PendingReview
    "approved" -> ListingStatus.Approved
    "rejected" -> ListingStatus.Rejected
    "paused" -> ListingStatus.Paused
    "suspended" -> ListingStatus.Suspended
    "rented" -> ListingStatus.Rented
    else -> ListingStatus.Draft
}

/**
 * Inverse of apiValue below. Unknown values map to NotSubmitted.
 */
private fun String.toVerificationStatus(): VerificationStatus = when (this) {
    "pending_review" -> VerificationStatus.PendingReview
    "approved" -> VerificationStatus.Approved
    "rejected" -> VerificationStatus.Rejected
    else -> VerificationStatus.NotSubmitted
}

/**
 * Unknown or missing values map to Requested.
 */
private fun String.toBookingStatus(): BookingStatus = when (this) {
    "accepted" -> BookingStatus.Accepted
    "completed" -> BookingStatus.Completed
    "rejected" -> BookingStatus.Rejected
    "cancelled" -> BookingStatus.Cancelled
    else -> BookingStatus.Requested
}

/**
 * The when has no else branch, so a new VerificationStatus value will not compile until it is
 * given an API string here.
 */
private fun VerificationStatus.apiValue(): String = when (this) {
    VerificationStatus.NotSubmitted -> "not_submitted"
    VerificationStatus.PendingReview -> "pending_review"
    VerificationStatus.Approved -> "approved"
    VerificationStatus.Rejected -> "rejected"
}
