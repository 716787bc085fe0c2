package online.selvira.app.data

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import online.selvira.app.model.GeoPointLite

/** Standard geohash encoding and great-circle distance for listing locations. */
object GeoHash {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /**
     * precision counts characters of 5 bits each. The default 9 gives 45 bits, 23 for longitude
     * and 22 for latitude. A precision of 0 or less gives "".
     */
    fun encode(point: GeoPointLite, precision: Int = 9): String {
        var latLo = -90.0; var latHi = 90.0
        var lngLo = -180.0; var lngHi = 180.0
        val out = StringBuilder()
        var bit = 0; var ch = 0; var even = true
        while (out.length < precision) {
            // Bits alternate between longitude (even) and latitude (odd), five to a character.
            if (even) {
                val mid = (lngLo + lngHi) / 2
                // A point exactly on a midpoint goes to the upper half, so lng 180 and lat 90 fall
                // in the last cell.
                if (point.lng >= mid) { ch = ch * 2 + 1; lngLo = mid } else { ch *= 2; lngHi = mid }
            } else {
                val mid = (latLo + latHi) / 2
                if (point.lat >= mid) { ch = ch * 2 + 1; latLo = mid } else { ch *= 2; latHi = mid }
            }
            even = !even
            if (++bit == 5) { out.append(BASE32[ch]); bit = 0; ch = 0 }
        }
        return out.toString()
    }

    /** Haversine distance in meters. */
    fun distanceMeters(a: GeoPointLite, b: GeoPointLite): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLng = Math.toRadians(b.lng - a.lng)
        val h = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
        // Example: two points one degree of latitude apart give 6,371,000 × π / 180 ≈ 111,195 m.
        return 2 * EARTH_RADIUS_METERS * asin(sqrt(h))
    }
}
