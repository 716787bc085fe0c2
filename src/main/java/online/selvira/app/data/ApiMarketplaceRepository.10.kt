package online.selvira.app.data

import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import okhttp3.Response
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.model.ChatAttachment
import online.selvira.app.model.ChatMessage
import online.selvira.app.model.Furnishing
import online.selvira.app.model.GeoPointLite
import online.selvira.app.model.ListerType
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingDraft
import online.selvira.app.model.ListingKind
import online.selvira.app.model.ListingStatus
import online.selvira.app.model.MediaUpload
import online.selvira.app.model.PricePeriod
import online.selvira.app.model.PriceType
import online.selvira.app.model.PropertyType
import online.selvira.app.model.UserProfile
import online.selvira.app.model.VerificationStatus
import org.json.JSONArray
import org.json.JSONObject

internal fun Response.toJsonOrThrow(): JSONObject {
    // The body can be read only once, so it is read here before the status check and reused both
    // for the error message and for the success parse.
    val text = body?.string().orEmpty()
    if (!isSuccessful) {
        // The error body may be empty or not JSON; runCatching turns that into null so the
        // status-code default below is used instead of a parse exception.
        val serverError = runCatching { JSONObject(text).optString("error") }.getOrNull()
        throw IllegalStateException(
            when (code) {
                // A non-blank server "error" message is preferred for 429, 401/403, 404 and other
                // codes, but 5xx always shows the generic text and never the server's message.
                429 -> serverError?.takeIf { it.isNotBlank() } ?: "Too many requests. Please wait a moment."
                401, 403 -> serverError?.takeIf { it.isNotBlank() } ?: "Your session expired. Please sign in again."
                404 -> serverError?.takeIf { it.isNotBlank() } ?: "Not found."
                in 500..599 -> "Something went wrong on our side. Please try again shortly."
                else -> serverError?.takeIf { it.isNotBlank() } ?: "Request could not be completed. Please try again."
            },
        )
    }
    // A successful empty or blank body yields an empty object, so callers reading fields get opt*
    // defaults instead of a parse failure.
    return if (text.isBlank()) JSONObject() else JSONObject(text)
}

/**
 * An IllegalStateException already holds a user-facing message from toJsonOrThrow and is passed
 * through unchanged; anything else is replaced, dropping its own message.
 */
internal fun Throwable.toFriendly(): Throwable = if (this is IllegalStateException) {
    this
} else {
    IllegalStateException(
        when (this) {
            is IOException -> "No internet connection. Check your network and try again."
            else -> "Could not reach Selvira. Please try again."
        },
    )
}

internal fun String.urlParam(): String = URLEncoder.encode(this, "UTF-8")

/**
 * URLEncoder does form encoding and turns spaces into "+", which a path segment would not read as
 * a space; "a b" becomes "a%20b" here but "a+b" from urlParam.
 */
internal fun String.urlPath(): String = URLEncoder.encode(this, "UTF-8").replace("+", "%20")

internal fun JSONObject.toUserProfile() = UserProfile(
    id = optString("id"),
    displayName = optString("displayName"),
    phone = optString("phone"),
    email = optString("email"),
    emailVerified = optBoolean("emailVerified", false),
    roles = optJSONArray("roles").toList { optString(it) }.ifEmpty { listOf("client") },
    ownerVerificationStatus = optString("ownerVerificationStatus").toVerificationStatus(),
    businessName = optString("businessName"),
    businessType = optString("businessType"),
    businessStatus = optString("businessStatus", "not_submitted"),
    suspended = optBoolean("suspended", false),
)

private fun UserProfile.toJson(): JSONObject = JSONObject()
.put("id", id)
.put("displayName", displayName)
.put("phone", phone)
.put("email", email)
.put("emailVerified", emailVerified)
.put("roles", JSONArray(roles))
.put("ownerVerificationStatus", ownerVerificationStatus.apiValue())
.put("businessName", businessName)
.put("businessType", businessType)
.put("businessStatus", businessStatus)
.put("suspended", suspended)

internal fun JSONObject.toListing() = Listing(
    id = optString("id"),
    ownerId = optString("ownerId"),
    ownerName = optString("ownerName"),
    ownerPhone = optString("ownerPhone"),
    title = optString("title"),
    description = optString("description"),
    propertyType = optString("propertyType").toPropertyType(),
    price = optLong("price"),
    currency = optString("currency", "NPR"),
    city = optString("city"),
    area = optString("area"),
    address = optString("address"),
    location = GeoPointLite(
        lat = optDouble("lat", 27.7172),
        lng = optDouble("lng", 85.3240),
    ),
    geohash = optString("geohash"),
    amenities = optJSONArray("amenities").toList { optString(it) },
    requirements = optJSONArray("requirements").toList { optString(it) },
    kind = if (optString("listingKind") == "sale") ListingKind.Sale else ListingKind.Rent,
    bedrooms = if (has("bedrooms") && !isNull("bedrooms")) optInt("bedrooms") else null,
    bathrooms = if (has("bathrooms") && !isNull("bathrooms")) optInt("bathrooms") else null,
    areaSqft = if (has("areaSqft") && !isNull("areaSqft")) optInt("areaSqft") else null,
    adminNotes = optString("adminNotes"),
    features = optJSONArray("features").toList { optString(it) },
    priceType = if (optString("priceType") == "negotiable") PriceType.Negotiable else PriceType.Fixed,
    furnishing = optString("furnishing").toFurnishing(),
    pricePeriod = optString("pricePeriod").toPricePeriod(),
    listerType = if (optString("listerType") == "business") ListerType.Business else ListerType.Owner,
    businessName = optString("businessName"),
    businessVerified = optBoolean("businessVerified", false),
    rating = optDouble("rating", 0.0),
    reviewCount = optInt("reviewCount"),
    nearArea = optString("nearArea"),
    ownerPhoneSecondary = optString("ownerPhoneSecondary"),
    commissionAmount = optLong("commissionAmount"),
    photoUrls = optJSONArray("photoUrls").toList { optString(it) },
    liveVideoUrl = optString("liveVideoUrl"),
    activeBookingId = optString("activeBookingId"),
    contactUnlocked = optBoolean("contactUnlocked", false),
    status = optString("status").toListingStatus(),
    availableFrom = optString("availableFrom"),
    createdAtMillis = optLong("createdAtMillis"),
    updatedAtMillis = optLong("updatedAtMillis"),
)

internal fun JSONObject.toBooking() = Booking(
    id = optString("id"),
    listingId = optString("listingId"),
    listingTitle = optString("listingTitle"),
    listingPhotoUrl = optString("listingPhotoUrl"),
    listingPrice = optLong("listingPrice"),
    listingArea = optString("listingArea"),
    listingCity = optString("listingCity"),
    listingKind = if (optString("listingKind") == "sale") ListingKind.Sale else ListingKind.Rent,
    listingPricePeriod = optString("listingPricePeriod").toPricePeriod(),
    checkIn = optString("checkIn"),
    checkOut = optString("checkOut"),
    clientId = optString("clientId"),
    ownerId = optString("ownerId"),
    chatChannelId = optString("chatChannelId"),
    status = optString("status").toBookingStatus(),
    contactUnlocked = optBoolean("contactUnlocked", false),
    ownerPhone = optString("ownerPhone"),
    ownerPhoneSecondary = optString("ownerPhoneSecondary"),
    commissionAmount = optLong("commissionAmount"),
    cancelledBy = optString("cancelledBy"),
    canClientCancel = optBoolean("canClientCancel", false),
    reviewed = optBoolean("reviewed", false),
    canReview = optBoolean("canReview", false),
    createdAtMillis = optLong("createdAtMillis"),
    updatedAtMillis = optLong("updatedAtMillis"),
)

private fun ListingDraft.toJson(): JSONObject = JSONObject()
.put("title", title)
.put("description", description)
.put("propertyType", propertyType.name)
.put("price", price)
.put("city", city)
.put("area", area)
.put("address", address)
.apply {
    // Coordinates are written only when present, so the server can tell an unset location from one
    // at 0,0; toListingDraft checks only the lat key when reading them back.
    liveGps?.let { put("liveGpsLat", it.lat).put("liveGpsLng", it.lng) }
    confirmedPin?.let { put("pinLat", it.lat).put("pinLng", it.lng) }
}
.put("photoUrls", JSONArray(photoUrls))
.put("liveVideoUrl", liveVideoUrl)
.put("amenities", JSONArray(amenities))
.put("requirements", JSONArray(requirements))
.put("kind", if (kind == ListingKind.Sale) "sale" else "rent")
.put("features", JSONArray(features))
.put("priceType", if (priceType == PriceType.Negotiable) "negotiable" else "fixed")
.put("furnishing", furnishing?.name?.lowercase().orEmpty())
.put("pricePeriod", pricePeriod.name.lowercase())
.put("listerType", if (listerType == ListerType.Business) "business" else "owner")
.put("businessName", businessName)
.put("secondaryPhone", secondaryPhone)

/**
 * The keys here mirror ListingDraft.toJson, so a draft saved with it reloads the same; price stays
 * a string, and a missing city defaults to "Kathmandu".
 */
internal fun JSONObject.toListingDraft() = ListingDraft(
    title = optString("title"),
    description = optString("description"),
    propertyType = optString("propertyType").toPropertyType(),
    kind = if (optString("kind") == "sale") ListingKind.Sale else ListingKind.Rent,
    requirements = optJSONArray("requirements").toList { optString(it) },
    features = optJSONArray("features").toList { optString(it) },
    priceType = if (optString("priceType") == "negotiable") PriceType.Negotiable else PriceType.Fixed,
    furnishing = optString("furnishing").toFurnishing(),
    pricePeriod = optString("pricePeriod").toPricePeriod(),
    listerType = if (optString("listerType") == "business") ListerType.Business else ListerType.Owner,
    businessName = optString("businessName"),
    secondaryPhone = optString("secondaryPhone"),
    price = optString("price"),
    city = optString("city", "Kathmandu"),
    area = optString("area"),
    address = optString("address"),
    liveGps = if (has("liveGpsLat")) GeoPointLite(optDouble("liveGpsLat"), optDouble("liveGpsLng")) else null,
    confirmedPin = if (has("pinLat")) GeoPointLite(optDouble("pinLat"), optDouble("pinLng")) else null,
    photoUrls = optJSONArray("photoUrls").toList { optString(it) },
    liveVideoUrl = optString("liveVideoUrl"),
    amenities = optJSONArray("amenities").toList { optString(it) },
)

internal fun JSONObject.toMediaUpload() = MediaUpload(
    objectKey = optString("objectKey"),
    uploadUrl = optString("uploadUrl"),
    viewUrl = optString("viewUrl"),
)

internal fun JSONObject.toChatMessage() = ChatMessage(
    id = optString("id"),
    text = optString("content"),
    senderId = optString("senderEncrypteUserId", optString("senderExternalUserId")),
    senderName = optString("senderName"),
    mine = optBoolean("mine", false),
    replyToMessageId = optString("replyToMessageId"),
    attachments = optJSONArray("attachments").toList { getJSONObject(it).toChatAttachment() },
    // An ISO "createdAt" wins; an unparsable one yields 0, a missing one falls back to "createdAtMillis".
    sentAtMillis = optString("createdAt").takeIf { it.isNotBlank() }?.let {
        // Instant.parse accepts only ISO-8601 instants such as "2024-01-01T00:00:00Z"; any other
        // form falls to 0 rather than to createdAtMillis, so such a message sorts as the oldest.
        runCatching { Instant.parse(it).toEpochMilli() }.getOrDefault(0L)
    } ?: optLong("createdAtMillis", 0L),
)

private fun JSONObject.toChatAttachment() = ChatAttachment(
    path = optString("path", optString("url")),
    url = optString("url", optString("path")),
    name = optString("name", "Attachment"),
    contentType = optString("contentType", optString("content_type")),
    size = optLong("size", 0L),
)

/**
 * contentType is written under both the camelCase and the snake_case key, the two spellings
 * toChatAttachment reads.
 */
private fun ChatAttachment.toJson(): JSONObject = JSONObject()
.put("path", path.ifBlank { url })
.put("url", url.ifBlank { path })
.put("name", name)
.put("contentType", contentType)
.put("content_type", contentType)
.put("size", size)

/**
 * A missing or null array maps to an empty list, so callers never need to check for an absent key.
 */
private fun <T> JSONArray?.toList(block: JSONArray.(Int) -> T): List<T> {
    if (this == null) return emptyList()
    return (0 until length()).map { block(it) }
}

/**
 * Matching ignores case, and any unknown or empty name maps to Other instead of failing.
 */
internal fun String.toPropertyType(): PropertyType = PropertyType.entries.firstOrNull { it.name.equals(this, ignoreCase = true) }
?: PropertyType.Other

private fun String.toFurnishing(): Furnishing? = when (lowercase()) {
    "furnished" -> Furnishing.Furnished
    "semi" -> Furnishing.Semi
    "unfurnished" -> Furnishing.Unfurnished
    else -> null
}

/**
 * Anything unrecognised, including an empty string, is treated as monthly.
 */
internal fun String.toPricePeriod(): PricePeriod = when (lowercase()) {
    "day" -> PricePeriod.Day
    "week" -> PricePeriod.Week
    "year" -> PricePeriod.Year
    else -> PricePeriod.Month
}

/**
 * These match exact lowercase API values; any other value, including an empty one, becomes Draft.
 */
private fun String.toListingStatus(): ListingStatus = when (this) {
    "pending_review" -> ListingStatus.PendingReview
    "approved" -> ListingStatus.Approved
    "rejected" -> ListingStatus.Rejected
    "paused" -> ListingStatus.Paused
    "suspended" -> ListingStatus.Suspended
    "rented" -> ListingStatus.Rented
    else -> ListingStatus.Draft
}

private fun String.toVerificationStatus(): VerificationStatus = when (this) {
    "pending_review" -> VerificationStatus.PendingReview
    "approved" -> VerificationStatus.Approved
    "rejected" -> VerificationStatus.Rejected
    else -> VerificationStatus.NotSubmitted
}

/**
 * An unknown or empty status is read as Requested.
 */
private fun String.toBookingStatus(): BookingStatus = when (this) {
    "accepted" -> BookingStatus.Accepted
    "completed" -> BookingStatus.Completed
    "rejected" -> BookingStatus.Rejected
    "cancelled" -> BookingStatus.Cancelled
    else -> BookingStatus.Requested
}

/**
 * These strings are the inverse of toVerificationStatus, so a profile written with toJson reads
 * back with the same status.
 */
private fun VerificationStatus.apiValue(): String = when (this) {
    VerificationStatus.NotSubmitted -> "not_submitted"
    VerificationStatus.PendingReview -> "pending_review"
    VerificationStatus.Approved -> "approved"
    VerificationStatus.Rejected -> "rejected"
}
