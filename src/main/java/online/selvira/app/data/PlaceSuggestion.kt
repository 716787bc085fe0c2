package online.selvira.app.data

import online.selvira.app.model.GeoPointLite

/** A place offered while typing a search: its name, the rest of its address and where it is. */
data class PlaceSuggestion(val name: String, val address: String, val point: GeoPointLite)
