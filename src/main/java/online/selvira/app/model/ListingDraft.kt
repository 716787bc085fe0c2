/*
 * Holds an in-progress listing as an immutable set of form values with defaults, and reports which
 * required items are still missing as readable labels.
 */
package online.selvira.app.model

data class ListingDraft(
    val title: String = "",
    val description: String = "",
    val propertyType: PropertyType = PropertyType.Room,
    val kind: ListingKind = ListingKind.Rent,
    val requirements: List<String> = emptyList(),
    val features: List<String> = emptyList(),
    val priceType: PriceType = PriceType.Fixed,
    val furnishing: Furnishing? = null,
    val pricePeriod: PricePeriod = PricePeriod.Month,
    val listerType: ListerType = ListerType.Owner,
    val businessName: String = "",
    val secondaryPhone: String = "",
    val price: String = "",
    val city: String = "Kathmandu",
    val area: String = "",
    val address: String = "",
    val liveGps: GeoPointLite? = null,
    val confirmedPin: GeoPointLite? = null,
    val photoUrls: List<String> = emptyList(),
    val liveVideoUrl: String = "",
    val amenities: List<String> = emptyList(),
) {
    /**
     * Returns labels in the order of the checks below; an empty list means every check passed.
     */
    fun missingRequirements(): List<String> = buildList {
        if (title.isBlank()) add("Title")
        // Price is kept as text and must parse as a whole Long, so "", "12.5" or "1,000" all count
        // as missing.
        if (price.toLongOrNull() == null) add("Valid price")
        if (area.isBlank()) add("Area")
        if (liveGps == null) add("Live GPS location")
        if (confirmedPin == null) add("Confirmed location")
        // Counts URLs only, so duplicates still count toward three.
        if (photoUrls.size < 3) add("3 photos")
        if (liveVideoUrl.isBlank()) add("Walkthrough video")
    }
}
