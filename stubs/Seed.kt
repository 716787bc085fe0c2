// Seed data of the API stand-in (see StubServer.kt): a few users (one suspended), owners, a verified
// business, and listings around Kathmandu and Pokhara that between them exercise every filter.
package online.selvira.stub

import org.json.JSONArray
import org.json.JSONObject

object Seed {
    const val CLIENT = "user-client"
    const val OWNER = "user-owner"
    const val BUSINESS = "user-business"
    const val SUSPENDED = "user-suspended"

    val places: List<JSONObject> by lazy {
        val text = Seed::class.java.getResourceAsStream("/places.json")!!.bufferedReader().readText()
        JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    }

    private fun user(id: String, name: String, phone: String, extra: JSONObject.() -> Unit = {}) = JSONObject()
        .put("id", id).put("displayName", name).put("phone", phone).put("email", "").put("emailVerified", false)
        .put("roles", JSONArray(listOf("client"))).put("ownerVerificationStatus", "not_submitted")
        .put("businessName", "").put("businessType", "").put("businessStatus", "not_submitted").put("suspended", false)
        .apply(extra)

    fun load(s: StubServer) {
        listOf(
            user(CLIENT, "Sita Sharma", "+9779800000001"),
            user(OWNER, "Ram Thapa", "+9779800000002") { put("roles", JSONArray(listOf("client", "owner"))).put("ownerVerificationStatus", "approved") },
            user(BUSINESS, "Himal Homes", "+9779800000003") {
                put("roles", JSONArray(listOf("client", "owner"))).put("businessName", "Himal Homes")
                    .put("businessType", "Real estate agency").put("businessStatus", "approved")
            },
            user(SUSPENDED, "Blocked Person", "+9779800000004") { put("suspended", true) },
        ).forEach { s.users[it.getString("id")] = it }
        var age = 0L
        fun listing(
            id: String, owner: String, title: String, type: String, kind: String, price: Long, city: String, area: String,
            lat: Double, lng: Double, furnishing: String = "", period: String = "month", business: Boolean = false,
        ) {
            val o = s.users[owner]!!
            s.listings[id] = JSONObject()
                .put("id", id).put("ownerId", owner).put("ownerName", o.getString("displayName")).put("ownerPhone", o.getString("phone"))
                .put("title", title).put("description", "$title in $area, $city.").put("propertyType", type)
                .put("price", price).put("currency", "NPR").put("city", city).put("area", area).put("address", "$area, $city")
                .put("lat", lat).put("lng", lng).put("listingKind", kind).put("furnishing", furnishing).put("pricePeriod", period)
                .put("priceType", "fixed").put("listerType", if (business) "business" else "owner")
                .put("businessName", if (business) o.getString("businessName") else "").put("businessVerified", business)
                .put("amenities", JSONArray(listOf("Water", "Parking"))).put("requirements", JSONArray())
                .put("features", JSONArray(listOf("Bedrooms: 2"))).put("photoUrls", JSONArray()).put("liveVideoUrl", "")
                .put("commissionAmount", 0).put("status", "approved").put("views", 0)
                .put("createdAtMillis", 1_760_000_000_000L - 3_600_000L * age++)
        }
        listing("l-thamel-room", OWNER, "Sunny room in Thamel", "room", "rent", 12000, "Kathmandu", "Thamel", 27.7154, 85.3123, "furnished")
        listing("l-baneshwor-flat", OWNER, "Two bedroom flat", "flat", "rent", 35000, "Kathmandu", "Baneshwor", 27.6915, 85.3420, "semi")
        listing("l-boudha-stay", BUSINESS, "Boudha guest house room", "guesthouse", "rent", 2500, "Kathmandu", "Boudha", 27.7215, 85.3620, "furnished", "day", business = true)
        listing("l-patan-shop", BUSINESS, "Shop near Patan Durbar Square", "shop", "rent", 60000, "Lalitpur", "Patan", 27.6727, 85.3253, "unfurnished", business = true)
        listing("l-lakeside-apartment", OWNER, "Lakeside apartment", "apartment", "rent", 45000, "Pokhara", "Lakeside", 28.2096, 83.9596, "furnished")
        listing("l-pokhara-house", BUSINESS, "Family house for sale", "house", "sale", 32000000, "Pokhara", "Bagar", 28.2250, 83.9900, business = true)
        listing("l-bhaktapur-land", OWNER, "Residential plot in Bhaktapur", "residentialplot", "sale", 9000000, "Bhaktapur", "Suryabinayak", 27.6710, 85.4298)
        listing("l-kathmandu-office", OWNER, "Office floor in Baneshwor", "office", "rent", 900000, "Kathmandu", "Baneshwor", 27.6930, 85.3400, "unfurnished", "year")
    }
}
