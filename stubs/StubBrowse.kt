// Browsing of the API stand-in (see StubServer.kt): a listing's reviews, trending categories counted from
// the live listings, and a business's public page with its listings. Reports are stored by StubChats.
package online.selvira.stub

import org.json.JSONArray
import org.json.JSONObject

object StubBrowse {
    fun register(s: StubServer) {
        s.route("GET", "/listings/{}/reviews") { c ->
            val id = s.listing(c.params[0]).getString("id")
            JSONObject().put("reviews", JSONArray(s.reviews.filter { it.optString("listingId") == id }.sortedByDescending { it.optLong("createdAtMillis") }))
        }
        s.route("GET", "/categories/trending") { c ->
            val live = s.listings.values.filter { it.optString("status") == "approved" && (c.query["kind"] == null || it.optString("listingKind") == c.query["kind"]) }
            val counts = live.groupingBy { it.optString("propertyType") }.eachCount().entries.sortedByDescending { it.value }
            JSONObject().put("trending", JSONArray(counts.map { JSONObject().put("type", it.key).put("count", it.value) }))
        }
        s.route("GET", "/businesses/{}/listings") { c ->
            val u = s.user(c.params[0])
            if (u.optString("businessName").isEmpty()) throw StubError(404, "Business not found.")
            val mine = s.listings.values.filter { it.optString("ownerId") == u.getString("id") && it.optString("status") == "approved" }
                .sortedByDescending { it.optLong("createdAtMillis") }
            JSONObject()
                .put("business", JSONObject().put("ownerId", u.getString("id")).put("businessName", u.optString("businessName"))
                    .put("businessType", u.optString("businessType")).put("verified", u.optString("businessStatus") == "approved")
                    .put("listingCount", mine.size))
                .put("listings", JSONArray(mine.map { s.listingFor(it, c.userId) }))
        }
    }
}
