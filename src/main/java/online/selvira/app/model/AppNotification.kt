/*
 * Holds one in-app notification as an immutable value, with several optional ids it can point to.
 */
package online.selvira.app.model

/**
 * Every field has a default, so an instance built with no arguments is valid.
 */
data class AppNotification(
    val id: String = "",
    val type: String = "",
    val listingTitle: String = "",
    val rating: Int = 0,
    val linkType: String = "",
    val linkId: String = "",
    val bookingId: String = "",
    val listingId: String = "",
    val chatChannelId: String = "",
    val requestId: String = "",
    val deviceLabel: String = "",
    val read: Boolean = false,
    val createdAtMillis: Long = 0
)
