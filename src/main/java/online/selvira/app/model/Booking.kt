package online.selvira.app.model

/** A booking of a listing, with the listing details copied into it. */
data class Booking(
    val id: String = "",
    val listingId: String = "",
    val listingTitle: String = "",
    val listingPhotoUrl: String = "",
    val listingPrice: Long = 0,
    val listingArea: String = "",
    val listingCity: String = "",
    val listingKind: ListingKind = ListingKind.Rent,
    val listingPricePeriod: PricePeriod = PricePeriod.Month,
    val checkIn: String = "",
    val checkOut: String = "",
    val clientId: String = "",
    val ownerId: String = "",
    val chatChannelId: String = "",
    val status: BookingStatus = BookingStatus.Requested,
    val contactUnlocked: Boolean = false,
    val ownerPhone: String = "",
    val ownerPhoneSecondary: String = "",
    val commissionAmount: Long = 0,
    val cancelledBy: String = "",
    val canClientCancel: Boolean = false,
    val reviewed: Boolean = false,
    val canReview: Boolean = false,
    val createdAtMillis: Long = 0,
    val updatedAtMillis: Long = 0
)
