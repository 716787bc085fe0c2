package online.selvira.app.model

// ── Geo ─────────────────────────────────────────────────────────────────

data class GeoPointLite(val lat: Double = 27.7172, val lng: Double = 85.3240)
