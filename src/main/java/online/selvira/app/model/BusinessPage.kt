package online.selvira.app.model

/** Public business page of an owner, with its listings. */
data class BusinessPage(
    val ownerId: String = "",
    val businessName: String = "",
    val businessType: String = "",
    val verified: Boolean = false,
    val listingCount: Int = 0,
    val listings: List<Listing> = emptyList()
)
