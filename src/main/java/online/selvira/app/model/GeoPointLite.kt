package online.selvira.app.model

// ── Geo ─────────────────────────────────────────────────────────────────

data class GeoPointLite(val lat: Double = Region.defaultLat, val lng: Double = Region.defaultLng)
