package online.selvira.app.model

/**
 * Performance snapshot for an owner's listings.
 */
data class OwnerStats(
    val listings: Int = 0,
    val liveListings: Int = 0,
    val totalViews: Long = 0,
    val requests: Int = 0,
    val accepted: Int = 0,
    val acceptanceRate: Int = 0
)
