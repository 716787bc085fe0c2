package online.selvira.app.model

/**
 * Locale and map-default constants for the target region.
 */
object Region {

    /** Currency symbol shown with prices. */
    const val currencySymbol: String = "रू "

    /** Country code used for geocoder queries. ISO 3166-1 alpha-2. */
    const val geocodeCountry: String = "np"

    /** Default map center. */
    const val defaultLat: Double = 27.7172
    /**
     * Together with defaultLat this centers the map at 27.7172, 85.3240.
     */
    const val defaultLng: Double = 85.3240

    /**
     * Price caps for rent and sale listings.
     */
    const val rentPriceCap: Float = 200_000f
    /**
     * The sale cap is 250 times the rent cap of 200,000.
     */
    const val salePriceCap: Float = 50_000_000f
}
