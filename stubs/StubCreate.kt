// Creating listings in the API stand-in (see StubServer.kt): an owner's new listing, checked as the
// client's texts say (pin within 150 m of the live GPS fix, three photos, a walkthrough video) and kept
// as pending review until the team approves it.
package online.selvira.stub

import org.json.JSONObject

object StubCreate {
    fun register(s: StubServer) {
        s.route("POST", "/listings") { c ->
            val b = c.body
            val user = s.user(c.me)
            val meters = Search.km(b.optDouble("lat"), b.optDouble("lng"), b.optDouble("liveGpsLat"), b.optDouble("liveGpsLng")) * 1000
            if (meters.isNaN() || meters > 150) throw StubError(400, "Confirmed pin must be within 150 meters of live GPS.")
            if ((b.optJSONArray("photoUrls")?.length() ?: 0) < 3) throw StubError(400, "Add at least 3 photos.")
            if (b.optString("liveVideoUrl").isBlank()) throw StubError(400, "A walkthrough video is required.")
            val id = s.newId("listing")
            // The fields as sent, with what only the server knows: owner, badge, review status.
            val l = JSONObject(b.toString()).put("id", id).put("ownerId", c.me)
                .put("ownerName", user.optString("displayName")).put("ownerPhone", user.optString("phone")).put("currency", "NPR")
                .put("businessVerified", b.optString("listerType") == "business" && user.optString("businessStatus") == "approved")
                .put("commissionAmount", 0).put("status", "pending_review").put("views", 0)
                .put("createdAtMillis", s.now()).put("updatedAtMillis", s.now())
            s.listings[id] = l
            JSONObject().put("listing", s.listingFor(l, c.me))
        }
    }
}
