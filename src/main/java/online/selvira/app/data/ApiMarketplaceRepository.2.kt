package online.selvira.app.data

import android.content.Context
import android.content.SharedPreferences
import online.selvira.app.model.Furnishing
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingKind
import online.selvira.app.model.ListingStatus
import online.selvira.app.model.PricePeriod
import online.selvira.app.model.PropertyType
import org.json.JSONArray
import org.json.JSONObject

class ApiMarketplaceRepository(
    private val context: Context,
    private val offline: OfflineRepository = OfflineRepository(context),
) {

    private val localPrefs: SharedPreferences = context.getSharedPreferences("selvira_local", Context.MODE_PRIVATE)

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
            // The query is URL-encoded; the enum filters are sent as lowercase names, and sort is
            // sent as given.
            if (query.isNotBlank()) add("q=${urlParam(query)}")
            type?.let { add("type=${it.name.lowercase()}") }
            furnishing?.let { add("furnishing=${it.name.lowercase()}") }
            period?.let { add("period=${it.name.lowercase()}") }
            if (sort.isNotBlank()) add("sort=$sort")
            if (businessOnly) add("business=only")
            // Every kind other than Sale is sent as "rent".
            kind?.let { add("kind=" + if (it == ListingKind.Sale) "sale" else "rent") }
            minPrice?.let { add("minPrice=$it") }
            maxPrice?.let { add("maxPrice=$it") }
            // "near me" centre, searched within a fixed 20 km radius.
            near?.let { add("lat=${it.lat}"); add("lng=${it.lng}"); add("radiusKm=20") }
        }
        // With no filters set the path is just "/listings"; otherwise, for example,
        // "/listings?type=flat&minPrice=5000".
        val path = "/listings" + (if (params.isEmpty()) "" else params.joinToString("&", prefix = "?"))
        val arr = getJson(path, true).optJSONArray("listings")
        // A response without a "listings" array gives an empty list rather than an error.
        val out = arr?.let { a -> (0 until a.length()).map { a.getJSONObject(it).toListing() } } ?: emptyList()
        // Cache the unfiltered feed per kind.
        if (query.isBlank() && type == null && near == null && minPrice == null && maxPrice == null &&
            furnishing == null && period == null && sort.isBlank() && !businessOnly && kind != null
        ) {
            // Only a feed with every filter unset and a kind given is cached, so a filtered result
            // never overwrites the plain feed for that kind.
            cachePut("feed_${kind.name}", out)
        }
        return out
    }

    suspend fun listing(id: String): Listing {
        val obj = getJson("/listings/${urlPath(id)}", true).getJSONObject("listing").toListing()
        // The detail is cached by the raw id, while the request path uses the encoded id.
        cachePut("listing_$id", obj)
        // Recording happens only after a successful fetch, so a failed request leaves recently
        // viewed unchanged.
        recordRecentlyViewed(obj)
        return obj
    }

    // On-device "recently viewed": a small most-recent-first list of lightweight Listing
    // summaries, persisted to prefs so it survives app restarts. Best-effort; never throws.
    private fun recordRecentlyViewed(l: Listing) {
        try {
            // A missing key reads as "[]", so the first view starts from an empty list.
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
            // The new entry goes first and at most 19 older ones follow, so the list holds at most
            // 20; viewing a listing again moves it to the front.
            val out = JSONArray().put(entry).apply { kept.take(19).forEach { put(it) } }
            localPrefs.edit().putString("recently_viewed", out.toString()).apply()
        } catch (_: Throwable) {}
    }

    // Lightweight summaries only (we don't keep full Listing JSON) — enough for a card.
    fun recentlyViewed(): List<Listing> = try {
        val arr = JSONArray(localPrefs.getString("recently_viewed", "[]"))
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Fields not kept in the summary fall back to Listing defaults, and status is always
            // Approved here; any parse failure yields an empty list instead of an error.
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

    suspend fun ownerListings(): List<Listing> {
        val arr = getJson("/owner/listings", true).optJSONArray("listings")
        val out = arr?.let { a -> (0 until a.length()).map { a.getJSONObject(it).toListing() } } ?: emptyList()
        // The cache is replaced on every successful fetch, including with an empty list.
        cachePut("owner_listings", out)
        return out
    }

}
