package online.selvira.app.ui.screens

import online.selvira.app.data.PlaceSuggestion
import online.selvira.app.model.Furnishing
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.PricePeriod
import online.selvira.app.model.PropertyType

/**
 * Last Explore filter set — in-memory only for the app session (survives tab switches,
 * resets on process death).
 */
object ExploreMemory {
    /**
     * An empty query or sort means no text filter or sort was chosen.
     */
    var query: String = ""
    /**
     * Null means that filter is not applied.
     */
    var selectedType: PropertyType? = null
    var selectedFurnishing: Furnishing? = null
    var selectedPeriod: PricePeriod? = null
    var minPrice: Long? = null
    var maxPrice: Long? = null
    var selectedPlace: PlaceSuggestion? = null
    var near: GeoPointLite? = null
    var sortBy: String = ""
    /**
     * These flags are false by default, so all listings are shown until a flag is set.
     */
    var businessOnly: Boolean = false
    var savedOnly: Boolean = false
}
