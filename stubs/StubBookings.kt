// Bookings of the API stand-in (see StubServer.kt): the booking limits, booking requests with their
// cooldown and daily limits per kind, and a client's own bookings.
package online.selvira.stub

import org.json.JSONArray
import org.json.JSONObject

object StubBookings {
    var cooldownMinutes = 60
    var rentDailyLimit = 3
    var saleDailyLimit = 2

    fun register(s: StubServer) {
        s.route("GET", "/config") {
            JSONObject().put("bookingLimits", JSONObject().put("cooldownMinutes", cooldownMinutes)
                .put("rentDailyLimit", rentDailyLimit).put("saleDailyLimit", saleDailyLimit))
        }
        s.route("POST", "/bookings") { c ->
            val l = s.listing(c.body.optString("listingId"))
            if (l.optString("status") != "approved") throw StubError(400, "This listing is not available.")
            if (l.optString("ownerId") == c.me) throw StubError(400, "You cannot book your own listing.")
            val mine = s.bookings.values.filter { it.optString("clientId") == c.me }
            val last = mine.maxOfOrNull { it.getLong("createdAtMillis") } ?: 0L
            val wait = cooldownMinutes * 60_000L - (s.now() - last)
            if (wait > 0) throw StubError(429, "Please wait ${(wait + 59_999) / 60_000} minutes before your next booking request.")
            val kind = l.optString("listingKind")
            val today = s.now() - s.now() % 86_400_000L
            val limit = if (kind == "sale") saleDailyLimit else rentDailyLimit
            if (mine.count { it.getLong("createdAtMillis") >= today && s.listing(it.getString("listingId")).optString("listingKind") == kind } >= limit) {
                throw StubError(429, "You have reached today's limit of $limit ${if (kind == "sale") "property" else "rental"} bookings.")
            }
            val b = JSONObject().put("id", s.newId("booking")).put("listingId", l.getString("id")).put("clientId", c.me)
                .put("ownerId", l.getString("ownerId")).put("status", "requested")
                .put("checkIn", c.body.optString("checkIn")).put("checkOut", c.body.optString("checkOut"))
                .put("chatChannelId", "").put("cancelledBy", "").put("reviewed", false)
                .put("createdAtMillis", s.now()).put("updatedAtMillis", s.now())
            s.bookings[b.getString("id")] = b
            s.notify(l.getString("ownerId"), "booking_requested", "booking", b.getString("id"),
                JSONObject().put("bookingId", b.getString("id")).put("listingId", l.getString("id")).put("listingTitle", l.optString("title")))
            JSONObject().put("booking", s.bookingFor(b, c.me))
        }
        s.route("GET", "/bookings") { c ->
            val mine = s.bookings.values.filter { it.optString("clientId") == c.me }.sortedByDescending { it.getLong("createdAtMillis") }
            JSONObject().put("bookings", JSONArray(mine.map { s.bookingFor(it, c.me) }))
        }
    }
}
