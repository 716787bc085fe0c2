// Owner side of the API stand-in (see StubServer.kt): a client's cancel, the owner's booking requests with
// accept / reject / complete, reviews of completed bookings, the owner's listings and their status, and the
// owner's stats computed from the stored listings and bookings.
package online.selvira.stub

import org.json.JSONArray
import org.json.JSONObject

object StubOwner {
    private fun booking(s: StubServer, id: String) = s.bookings[id] ?: throw StubError(404, "Booking not found.")

    /** A booking of one of the caller's listings, moved from [from] to [to]. */
    private fun move(s: StubServer, c: StubCall, from: String, to: String): JSONObject {
        val b = booking(s, c.params[0])
        if (b.getString("ownerId") != c.me) throw StubError(403, "Only the listing's owner can do this.")
        if (b.getString("status") != from) throw StubError(400, "This booking is already ${b.getString("status")}.")
        return b.put("status", to).put("updatedAtMillis", s.now())
    }

    private fun tell(s: StubServer, to: String, type: String, b: JSONObject) {
        val l = s.listing(b.getString("listingId"))
        s.notify(to, type, "booking", b.getString("id"),
            JSONObject().put("bookingId", b.getString("id")).put("listingId", l.getString("id")).put("listingTitle", l.optString("title")))
    }

    private fun ownListing(s: StubServer, c: StubCall): JSONObject {
        val l = s.listing(c.params[0])
        if (l.optString("ownerId") != c.me) throw StubError(403, "Only the listing's owner can do this.")
        return l
    }

    fun register(s: StubServer) {
        s.route("POST", "/bookings/{}/cancel") { c ->
            val b = booking(s, c.params[0])
            if (!s.bookingFor(b, c.me).getBoolean("canClientCancel")) {
                throw StubError(400, "You can cancel a request once the owner has left it unanswered for an hour.")
            }
            b.put("status", "cancelled").put("cancelledBy", c.me).put("updatedAtMillis", s.now())
            tell(s, b.getString("ownerId"), "booking_cancelled", b)
            JSONObject().put("booking", s.bookingFor(b, c.me))
        }
        s.route("GET", "/owner/bookings") { c ->
            val mine = s.bookings.values.filter { it.optString("ownerId") == c.me }.sortedByDescending { it.getLong("createdAtMillis") }
            JSONObject().put("bookings", JSONArray(mine.map { s.bookingFor(it, c.me) }))
        }
        s.route("POST", "/owner/bookings/{}/accept") { c ->
            val b = move(s, c, "requested", "accepted")
            // Acceptance unlocks the contact (see Areas.contactUnlocked) and opens the booking's chat.
            val title = s.listing(b.getString("listingId")).optString("title")
            b.put("chatChannelId", s.openChat("booking", listOf(b.getString("clientId"), c.me), title).getString("channelId"))
            tell(s, b.getString("clientId"), "booking_accepted", b)
            JSONObject().put("booking", s.bookingFor(b, c.me))
        }
        s.route("POST", "/owner/bookings/{}/reject") { c ->
            val b = move(s, c, "requested", "rejected")
            tell(s, b.getString("clientId"), "booking_rejected", b)
            JSONObject().put("booking", s.bookingFor(b, c.me))
        }
        s.route("POST", "/owner/bookings/{}/complete") { c ->
            JSONObject().put("booking", s.bookingFor(move(s, c, "accepted", "completed"), c.me))
        }
        s.route("POST", "/reviews") { c ->
            val b = booking(s, c.body.optString("bookingId"))
            if (b.getString("clientId") != c.me) throw StubError(403, "Only the booking's client can review it.")
            if (b.optBoolean("reviewed")) throw StubError(400, "You have already reviewed this booking.")
            if (b.getString("status") != "completed") throw StubError(400, "You can review a booking once it is completed.")
            val l = s.listing(b.getString("listingId"))
            val rating = c.body.optInt("rating")
            s.reviews += JSONObject().put("listingId", l.getString("id")).put("bookingId", b.getString("id")).put("rating", rating)
                .put("comment", c.body.optString("comment")).put("reviewerName", s.user(c.me).optString("displayName"))
                .put("createdAtMillis", s.now())
            b.put("reviewed", true).put("updatedAtMillis", s.now())
            val count = l.optInt("reviewCount")
            l.put("rating", (l.optDouble("rating", 0.0) * count + rating) / (count + 1)).put("reviewCount", count + 1)
            s.notify(b.getString("ownerId"), "review_received", "listing", l.getString("id"),
                JSONObject().put("listingId", l.getString("id")).put("listingTitle", l.optString("title")).put("rating", rating))
            JSONObject().put("message", "Review submitted.")
        }
        s.route("GET", "/owner/listings") { c ->
            val mine = s.listings.values.filter { it.optString("ownerId") == c.me }.sortedByDescending { it.optLong("createdAtMillis") }
            JSONObject().put("listings", JSONArray(mine.map { s.listingFor(it, c.me) }))
        }
        s.route("POST", "/owner/listings/{}/status") { c ->
            val l = ownListing(s, c)
            val to = c.body.optString("status")
            if (to !in setOf("paused", "approved", "rented")) throw StubError(400, "Unsupported status change.")
            // Only a live listing (approved, paused or rented) is the owner's to switch; review decides the rest.
            if (l.optString("status") !in setOf("paused", "approved", "rented")) throw StubError(400, "This listing is not live yet.")
            l.put("status", to).put("updatedAtMillis", s.now())
            JSONObject().put("listing", s.listingFor(l, c.me))
        }
        s.route("GET", "/owner/stats") { c ->
            val mine = s.listings.values.filter { it.optString("ownerId") == c.me }
            val requests = s.bookings.values.filter { it.optString("ownerId") == c.me }
            val accepted = requests.count { it.optString("status") in setOf("accepted", "completed") }
            JSONObject().put("stats", JSONObject().put("listings", mine.size)
                .put("liveListings", mine.count { it.optString("status") == "approved" })
                .put("totalViews", mine.sumOf { it.optLong("views") })
                .put("requests", requests.size).put("accepted", accepted)
                .put("acceptanceRate", if (requests.isEmpty()) 0 else accepted * 100 / requests.size))
        }
    }
}
