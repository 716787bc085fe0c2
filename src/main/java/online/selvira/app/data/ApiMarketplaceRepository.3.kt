package online.selvira.app.data

import java.util.Locale
import online.selvira.app.model.ChatContext
import online.selvira.app.model.ChatPeer
import online.selvira.app.model.ChatSummary
import online.selvira.app.model.ListerType
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingDraft
import online.selvira.app.model.ListingKind
import online.selvira.app.model.PriceType
import org.json.JSONArray
import org.json.JSONObject

class ApiMarketplaceRepository {
    // Cached chat session token and the matching chat user id.
    @Volatile private var encrypteToken:  String = ""
    @Volatile private var encrypteUserId: String = ""

    suspend fun submitListing(draft: ListingDraft): Listing {
        val live = draft.liveGps ?: throw IllegalArgumentException("Live GPS is required.")
        val pin = draft.confirmedPin ?: throw IllegalArgumentException("Confirmed pin is required.")
        // The pin may differ from the live GPS fix by at most 150 meters; a pin 151 meters away is
        // rejected before any network call.
        require(GeoHash.distanceMeters(live, pin) <= 150.0) {
            "Confirmed pin must be within 150 meters of live GPS."
        }
        // Checked after the GPS rules, so a draft lacking both GPS and other fields reports the
        // GPS problem first.
        require(draft.missingRequirements().isEmpty()) {
            "Missing: ${draft.missingRequirements().joinToString()}"
        }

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
        // Reuses the cached pair unless a refresh is forced or no token is held; a blank token
        // counts as no session, so the first call always hits the server.
        if (!forceRefresh && !encrypteToken.isBlank()) return encrypteToken to encrypteUserId
        val json = postJson("/encrypte/session", JSONObject(), authenticated = true)
        // getString throws if the response has no token, leaving the previous cached values
        // untouched; optString below lets a missing user id become an empty string instead.
        encrypteToken = json.getString("token")
        encrypteUserId = json.optString("encrypteUserId")
        return encrypteToken to encrypteUserId
    }

    suspend fun startDm(targetUserId: String): String {
        val body = JSONObject().put("targetUserId", targetUserId)
        return postJson("/chats/dm", body, authenticated = true).getString("channelId")
    }

    suspend fun chats(): List<ChatSummary> {
        val json = getJson("/chats", authenticated = true)
        val array = json.optJSONArray("chats")
        // An absent chats array yields an empty list, which is still cached below.
        val result: List<ChatSummary> = if (array == null) emptyList() else (0 until array.length()).map { idx ->
            val obj = array.getJSONObject(idx)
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
        // The cache is written only after every entry parsed; a malformed entry throws before the
        // cache changes.
        cachePut("chats", result)
        return result
    }

    suspend fun chatContext(channelId: String): ChatContext {
        // The channel id is passed through urlPath before it becomes part of the path.
        val json = getJson("/chats/${channelId.urlPath()}/context", authenticated = true)
        // A missing peers array gives an empty list rather than null.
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

    suspend fun persistEncrypteChannel(channelId: String, encrypteChannelId: String): String {
        val body = JSONObject().put("encrypteChannelId", encrypteChannelId)
        val json = postJsonMethod("PUT", "/chats/${channelId.urlPath()}/encrypte-channel", body, authenticated = true)
        // Falls back to the id that was sent when the response does not echo one back.
        return json.optString("encrypteChannelId", encrypteChannelId)
    }

}
