// Listing search of the API stand-in (see StubServer.kt): every filter that the client's listings() sends.
package online.selvira.stub

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object Search {
    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1); val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2) * sin(dLng / 2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    fun filter(s: StubServer, q: Map<String, String>): List<JSONObject> {
        val text = q["q"].orEmpty().trim().lowercase()
        val lat = q["lat"]?.toDoubleOrNull(); val lng = q["lng"]?.toDoubleOrNull()
        val radius = q["radiusKm"]?.toDoubleOrNull() ?: 20.0
        val found = s.listings.values.filter { l ->
            l.optString("status") == "approved" &&
                (text.isEmpty() || listOf("title", "description", "area", "city", "address").any { l.optString(it).lowercase().contains(text) }) &&
                (q["type"] == null || l.optString("propertyType") == q["type"]) &&
                (q["kind"] == null || l.optString("listingKind") == q["kind"]) &&
                (q["furnishing"] == null || l.optString("furnishing") == q["furnishing"]) &&
                (q["period"] == null || l.optString("pricePeriod") == q["period"]) &&
                (q["minPrice"]?.toLongOrNull()?.let { l.optLong("price") >= it } ?: true) &&
                (q["maxPrice"]?.toLongOrNull()?.let { l.optLong("price") <= it } ?: true) &&
                (q["business"] != "only" || (l.optString("listerType") == "business" && l.optBoolean("businessVerified"))) &&
                (lat == null || lng == null || km(lat, lng, l.optDouble("lat"), l.optDouble("lng")) <= radius)
        }
        return when (q["sort"]) {
            "price_asc" -> found.sortedBy { it.optLong("price") }
            "price_desc" -> found.sortedByDescending { it.optLong("price") }
            else -> found.sortedByDescending { it.optLong("createdAtMillis") }
        }
    }
}
