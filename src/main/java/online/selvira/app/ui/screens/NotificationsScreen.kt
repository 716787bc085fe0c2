/*
 * Renders the notifications feed as a Compose screen backed by ApiMarketplaceRepository.
 * NotificationsScreen starts from the repository's cached list, then loads fresh data in a
 * LaunchedEffect that also marks everything read. It either shows an empty or retryable error
 * message, or a LazyColumn that hands each index to NotificationsListItem. NotificationRow draws a
 * tappable row whose title, icon and emphasis come from the notification's type and read flag.
 * LoginApprovalRow draws a login request with Approve and Deny buttons and keeps a
 * per-notification status that replaces the buttons with an outcome message.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.AppNotification
import online.selvira.app.ui.LocalStrings
import online.selvira.app.ui.common.timeAgo

/**
 * Owns the feed state: items (seeded from the cache), loadFailed, and retryKey, which restarts the
 * load each time it is incremented. Navigation is done only through the callbacks passed in. The
 * screen's CoroutineScope is shared with the rows so their button calls outlive a single
 * recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    repository: ApiMarketplaceRepository,
    onBack: () -> Unit,
    openListing: (String) -> Unit,
    openBooking: (String) -> Unit,
    openIncoming: (String) -> Unit,
    openChat: (String) -> Unit,
    openVerification: () -> Unit,
) {
    val s = LocalStrings.current
    val isNepali = s.isNepali
    val scope = rememberCoroutineScope()
    // The initial value comes from the "notifications" cache entry, so earlier data appears before
    // the network call returns; a missing entry gives an empty list. remember keeps this list
    // across recompositions, and later assignments replace it.
    var items by remember { mutableStateOf<List<AppNotification>>(repository.cached("notifications") ?: emptyList()) }
    // Set when a load fails with nothing to show, so a failure is not
    // presented as an empty feed.
    var loadFailed by remember { mutableStateOf(false) }
    // Only ever incremented by the retry text; each new value cancels and restarts the
    // LaunchedEffect below.
    var retryKey by remember { mutableStateOf(0) }
    // Runs once on first composition and again for each retryKey change, so a retry repeats both
    // the fetch and the mark-read step.
    LaunchedEffect(retryKey) {
        runCatching { repository.notifications() }
            .onSuccess {
                items = it
                loadFailed = false
            }
            .onFailure {
                // A failed refresh over cached rows keeps those rows and does not flag an error.
                // For example, with 3 cached items a failure leaves loadFailed false and the list
                // stays visible.
                loadFailed = items.isEmpty()
            }
        // Skipping the mark-read step here means nothing is acknowledged when there is nothing on
        // screen to read.
        if (loadFailed) return@LaunchedEffect
        // Opening the notifications screen acknowledges them: mark them read
        // on the server and grey the rows out locally without a refresh.
        runCatching { repository.markNotificationsRead() }
        // copy produces new objects and a new list, which makes the rows recompose with read =
        // true and drop their highlight and bold title.
        items = items.map { it.copy(read = true) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(s.notifications, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            )
        },
    ) { padding ->
        if (items.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(32.dp),
                contentAlignment = Alignment.Center,
            ) {
                // In the failure case the message is tinted with the primary colour and made
                // clickable. Tapping it increments retryKey, which reruns the load. The plain
                // empty message gets neither.
                Text(
                    text = when {
                        loadFailed -> if (isNepali) "सूचनाहरू लोड गर्न सकिएन। फेरि प्रयास गर्न ट्याप गर्नुहोस्।" else "Couldn't load notifications. Tap to retry."
                        else -> s.noNotifications
                    },
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                    color = if (loadFailed) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = if (loadFailed) Modifier.clickable { retryKey++ } else Modifier,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                // The list is addressed by index. The key and content-type lambdas cast each
                // element to AppNotification and read its id and type. NotificationsListItem
                // receives the whole list plus the index.
                items(
                    items.size,
                    key = ItemKeyAt({ (it as AppNotification).id }, items),
                    contentType = ItemContentTypeAt({ (it as AppNotification).type }, items),
                ) { index ->
                    // Login requests are answered inline; other rows route by their link type.
                    NotificationsListItem(
                        items, index, repository, scope,
                        onOpenListing = openListing,
                        onOpenOwnerBookings = openIncoming,
                        onOpenBookings = openBooking,
                        onOpenChat = openChat,
                        onOpenProfile = openVerification,
                    )
                }
            }
        }
    }
}

/**
 * Draws one notification as a full-width clickable row. It shows a circular icon badge, a title
 * chosen from the type, an optional subtitle and a relative time. Unread rows get a tinted
 * background and a semibold title.
 */
@Composable
internal fun NotificationRow(
    notification: AppNotification,
    onClick: () -> Unit,
) {
    val s = LocalStrings.current
    // Each known type maps to a string from LocalStrings, except "chat_message", which uses a
    // fixed English text. Any other type falls back to the generic notifications label.
    val title = when (notification.type) {
        "listing_approved" -> s.notifListingApproved
        "listing_rejected" -> s.notifListingRejected
        "booking_requested" -> s.notifBookingRequested
        "booking_accepted" -> s.notifBookingAccepted
        "booking_rejected" -> s.notifBookingRejected
        "booking_cancelled" -> s.notifBookingCancelled
        "business_approved" -> s.notifBusinessApproved
        "business_rejected" -> s.notifBusinessRejected
        "chat_message" -> "New chat message"
        "review_received" -> s.notifReview
        else -> s.notifications
    }
    // Only reviews get a rating prefix. A rating of 4 on a listing titled "Flat" gives "★ 4 ·
    // Flat". A rating of 0 or less gives just "Flat".
    val subtitle = if (notification.type == "review_received") {
        val stars = if (notification.rating > 0) "★ ${notification.rating} · " else ""
        "$stars${notification.listingTitle}"
    } else notification.listingTitle
    val icon: ImageVector = when {
        // startsWith covers every "booking…" type at once. Because this branch is checked first,
        // booking types never reach the rejection check below.
        notification.type.startsWith("booking") -> Icons.Filled.DateRange
        notification.type == "review_received" -> Icons.Filled.Star
        // Both rejection types share the Close icon. Every other type, including "chat_message"
        // and unknown ones, gets CheckCircle.
        notification.type == "listing_rejected" || notification.type == "business_rejected" -> Icons.Filled.Close
        else -> Icons.Filled.CheckCircle
    }
    val highlight = if (notification.read) {
        Color.Transparent
    } else {
        // The 0.35 alpha keeps the primaryContainer tint light enough for the text on top of it to
        // stay readable.
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.35f)
    }
    // background is applied before clickable and padding, so the tint and the click area both span
    // the full row, including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(highlight)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
            Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                Icon(
                    icon,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        // weight(1f) lets the text column take all the width left after the 40 dp badge and the 12
        // dp gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                fontWeight = if (notification.read) FontWeight.Normal else FontWeight.SemiBold,
            )
            // An empty or whitespace-only subtitle is not rendered at all, so such rows show only
            // the title and the time.
            if (subtitle.isNotBlank()) {
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                )
            }
            Text(
                timeAgo(notification.createdAtMillis),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Shows a login request with the device label and its age. Below that it shows either Deny and
 * Approve buttons or a message for the stored outcome. The actual calls happen in denyLogin and
 * approveLogin, launched in the screen's scope. Those calls receive the busy and status holders so
 * they can update this row.
 */
@Composable
internal fun LoginApprovalRow(
    notification: AppNotification,
    repository: ApiMarketplaceRepository,
    scope: CoroutineScope,
) {
    val s = LocalStrings.current
    // Keyed on notification.id, so if this composable is reused for a different notification the
    // outcome and busy flag start fresh instead of carrying over.
    val status = remember(notification.id) { mutableStateOf<String?>("") } // "" | "approved" | "denied" | "error"
    val busy = remember(notification.id) { mutableStateOf(false) }
    val isNepali = s.isNepali
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Filled.Lock,
                        null,
                        modifier = Modifier.size(20.dp),
                        tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    )
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.weight(1f)) {
                Text(
                    if (isNepali) "नयाँ लगइन अनुरोध" else "Login request",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // A blank deviceLabel is replaced by a generic "new device" text, so the Device
                // line is never left empty.
                val device = notification.deviceLabel.ifBlank { if (isNepali) "नयाँ उपकरण" else "a new device" }
                Text(
                    (if (isNepali) "उपकरण: " else "Device: ") + device,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                )
                Text(
                    timeAgo(notification.createdAtMillis),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Any value other than the three named outcomes shows the buttons. This includes the
        // initial "" and also null, which the state's type allows.
        when (status.value) {
            "approved" -> Text(
                if (isNepali) "✓ लगइन स्वीकृत भयो" else "✓ Login approved",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium,
            )
            "error" -> Text(
                if (isNepali) "अनुरोध म्याद सकियो वा अमान्य भयो" else "This request has expired or is no longer valid.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            "denied" -> Text(
                if (isNepali) "लगइन अस्वीकृत गरियो" else "Login denied",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
            else -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        // busy disables both buttons so Approve and Deny cannot both be sent
                        // while one call is in flight; a thrown call leaves status as "error",
                        // which also hides the buttons.
                        scope.launch { denyLogin(busy, repository, notification, status) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text(if (isNepali) "अस्वीकार" else "Deny") }
                // Approve sits on the right, as the filled button, and shares the same busy flag
                // as Deny. Each button takes half of the row width.
                Button(
                    onClick = {
                        scope.launch { approveLogin(busy, repository, notification, status) }
                    },
                    enabled = !busy.value,
                    modifier = Modifier.weight(1f),
                ) { Text(if (isNepali) "स्वीकृत गर्नुहोस्" else "Approve") }
            }
        }
    }
}
