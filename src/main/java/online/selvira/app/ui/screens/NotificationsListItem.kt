/*
 * Renders one notification in a lazy list. A login approval that carries a request id gets an
 * approve/deny row. Every other entry gets a tappable row, and its click is routed by link type to
 * one of the navigation callbacks.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.AppNotification

@Composable
fun LazyItemScope.NotificationsListItem(
        items: List<AppNotification>,
        index: Int,
        repository: ApiMarketplaceRepository,
        coroutineScope: CoroutineScope,
        onOpenListing: (String) -> Unit,
        onOpenOwnerBookings: (String) -> Unit,
        onOpenBookings: (String) -> Unit,
        onOpenChat: (String) -> Unit,
        onOpenProfile: () -> Unit,
) {
    val item = items[index]
    // A login_approval with a blank requestId falls through to the ordinary row.
    if (item.type == "login_approval" && !item.requestId.isBlank()) {
        LoginApprovalRow(item, repository, coroutineScope)
    } else {
        NotificationRow(item) {
            // The specific id wins over linkId. Chat and listing skip their callback when both ids
            // are blank, and an unknown link type does nothing on click.
            when (item.linkType) {
                "business" -> onOpenProfile()
                "owner_booking" ->
                        onOpenOwnerBookings(item.bookingId.ifBlank { item.linkId })
                "chat" -> (item.chatChannelId.ifBlank { item.linkId }).takeIf { it.isNotBlank() }?.let(onOpenChat)
                "booking" -> {
                    val id = item.bookingId.ifBlank { item.linkId }
                    // booking_requested and booking_cancelled open onOpenOwnerBookings; any other
                    // booking type opens onOpenBookings.
                    if (item.type == "booking_requested" || item.type == "booking_cancelled") {
                        onOpenOwnerBookings(id)
                    } else {
                        onOpenBookings(id)
                    }
                }
                "listing" -> (item.listingId.ifBlank { item.linkId }).takeIf { it.isNotBlank() }?.let(onOpenListing)
            }
        }
    }
}
