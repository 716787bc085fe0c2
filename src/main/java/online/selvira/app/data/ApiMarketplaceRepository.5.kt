package online.selvira.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import online.selvira.app.model.AuthSession
import online.selvira.app.model.Booking
import online.selvira.app.model.CategoryStat
import online.selvira.app.model.ListingKind
import online.selvira.app.model.ListingReview
import online.selvira.app.model.PropertyType
import org.json.JSONObject

class ApiMarketplaceRepository {

    private val _session: MutableStateFlow<AuthSession>

    // Returns (cooldownMinutes, rentDailyLimit, saleDailyLimit).
    suspend fun bookingLimits(): Triple<Int, Int, Int> {
        val cacheKey = "booking_limits"
        // A cache hit returns without any network call, so later changes to /config are not seen
        // while the entry stays cached.
        cached<Triple<Int, Int, Int>>(cacheKey)?.let { return it }

        val json = getJson("/config", authenticated = true)
        // A missing "bookingLimits" object falls back to an empty one, so every field takes its
        // default (60, 3, 2).
        val limits = json.optJSONObject("bookingLimits") ?: JSONObject()
        return Triple(
            limits.optInt("cooldownMinutes", 60),
            limits.optInt("rentDailyLimit", 3),
            limits.optInt("saleDailyLimit", 2)
        ).also {
            cachePut(cacheKey, it)
        }
    }

    suspend fun requestBooking(
        listingId: String,
        checkIn: String = "",
        checkOut: String = ""
    ): Booking {
        val body = JSONObject().put("listingId", listingId)
        // Blank dates are left out of the body entirely rather than sent as empty strings.
        if (checkIn.isNotBlank()) body.put("checkIn", checkIn)
        if (checkOut.isNotBlank()) body.put("checkOut", checkOut)
        return postJson("/bookings", body, authenticated = true)
            .getJSONObject("booking")
            .toBooking()
    }
    suspend fun blockUser(userId: String): String {
        // The id is passed through urlPath() before it goes into the path, so it cannot add extra
        // path segments.
        val json = postJson("/users/${userId.urlPath()}/block", JSONObject(), authenticated = true)
        return json.optString("message")
    }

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
        // The session's user profile is replaced by the one the server returns; a response without
        // "user" throws before the session is saved.
        saveSession(_session.value.copy(userProfile = json.getJSONObject("user").toUserProfile()))
        return json.optString("message")
    }


    suspend fun listingReviews(listingId: String): List<ListingReview> {
        val json = getJson("/listings/${listingId.urlPath()}/reviews", authenticated = true)
        val array = json.optJSONArray("reviews")
        return buildList {
            // A missing "reviews" array gives zero iterations, so the !! below is reached only
            // when the array exists.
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
        // The cache is written but never read here, so each call still fetches; the key is per
        // kind, e.g. "trending_Sale".
        cachePut("trending_${kind.name}", result)
        return result
    }

}
