package online.selvira.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import online.selvira.app.model.AuthSession
import online.selvira.app.model.Booking
import online.selvira.app.model.BusinessPage
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingStatus
import online.selvira.app.model.OwnerStats
import org.json.JSONObject

class ApiMarketplaceRepository {
    private val _session = MutableStateFlow(readSession())

    suspend fun ownerStats(): OwnerStats {
        // A missing "stats" object throws. Missing fields inside it default to zero through optInt
        // and optLong. The value is cached only after a successful parse.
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
     * A missing "bookings" array gives an empty list, and that empty list is still cached. A
     * present array with a non-object element throws instead, and nothing is cached.
     */
    suspend fun bookings(): List<Booking> = getJson("/bookings", authenticated = true).optJSONArray("bookings")
        ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toBooking() } }
        .orEmpty().also { cachePut("bookings", it) }

    suspend fun ownerBookings(): List<Booking> = getJson("/owner/bookings", authenticated = true).optJSONArray("bookings")
        ?.let { array -> (0 until array.length()).map { array.getJSONObject(it).toBooking() } }
        .orEmpty().also { cachePut("owner_bookings", it) }

    suspend fun respondToBooking(bookingId: String, accepted: Boolean): Booking {
        val action = if (accepted) "accept" else "reject"
        // The id is passed through urlPath() before it goes into the path, so it cannot add extra
        // path segments. The accepted flag picks the endpoint, not a body field, so the body is
        // empty.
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

    suspend fun setOwnerListingStatus(listingId: String, status: ListingStatus): Listing {
        // Only Paused, Approved and Rented can be sent. Any other status throws here, before a
        // request is made.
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
        // Only the profile is replaced. The rest of the current session is kept, and the result is
        // saved before it is returned, so the stored session and the returned one match.
        val session = _session.value.copy(profile = body.getJSONObject("user").toUserProfile())
        saveSession(session)
        return session
    }
}
