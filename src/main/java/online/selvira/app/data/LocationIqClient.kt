package online.selvira.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.Region
import org.json.JSONArray

/** LocationIQ: place search for Explore and the vector map style for ListingMap. */
class LocationIqClient(
    private val apiKey: String,
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val http: OkHttpClient = OkHttpClient(),
) {
    companion object {
        const val DEFAULT_BASE_URL = "https://api.locationiq.com/v1"
    }

    /**
     * The map style always uses the tiles host with the raw key. A changed baseUrl does not reach
     * it.
     */
    fun mapStyleUrl(): String = "https://tiles.locationiq.com/v3/streets/vector.json?key=$apiKey"

    /** Places in the region that match [query]; empty for a blank query. */
    suspend fun search(query: String): List<PlaceSuggestion> = withContext(Dispatchers.IO) {
        if (query.isBlank()) return@withContext emptyList()
        // trimEnd avoids a double slash when the base URL ends in '/'. The key and the query both
        // go through urlParam.
        val url = baseUrl.trimEnd('/') + "/autocomplete?key=${apiKey.urlParam()}&q=${query.trim().urlParam()}" +
            "&countrycodes=${Region.geocodeCountry}&limit=5&format=json"
        http.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) return@use emptyList()
            // A missing or blank body is read as an empty array.
            val arr = JSONArray(response.body?.string().orEmpty().ifBlank { "[]" })
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                PlaceSuggestion(
                    name = o.optString("display_place", o.optString("display_name")),
                    address = o.optString("display_address"),
                    point = GeoPointLite(o.optString("lat").toDouble(), o.optString("lon").toDouble()),
                )
            }
        }
    }
}
