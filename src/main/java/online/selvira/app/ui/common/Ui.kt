/*
 * Shared Compose building blocks and text helpers for the app's screens. ListingCard,
 * ListingMiniCard, SkeletonListingCard and BookingCard all sit on AppCard. The three real cards
 * show photos through ListingPhoto and format prices through priceLabel, which adds a rent
 * period's suffix to formatNpr's rupee amount. BookingCard decides which action buttons to show
 * only from which callbacks the caller passes in.
 */
package online.selvira.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale
import online.selvira.app.model.Booking
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingKind
import online.selvira.app.model.PricePeriod
import online.selvira.app.model.Region
import online.selvira.app.ui.LocalStrings

/**
 * Fixed English labels for BookingCard's buttons, kept as top-level lambdas that are passed
 * straight in as button content.
 */
private val openChatButtonText: @Composable RowScope.() -> Unit = { Text("Open chat") }

private val markDealDoneButtonText: @Composable RowScope.() -> Unit = { Text("Mark deal done") }

private val declineButtonText: @Composable RowScope.() -> Unit = { Text("Decline") }

private val acceptButtonText: @Composable RowScope.() -> Unit = { Text("Accept") }

private val cancelRequestButtonText: @Composable RowScope.() -> Unit = { Text("Cancel request") }

/** The rounded surface that every card of the app sits on. */
@Composable
fun AppCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
    // A non-null onClick selects the clickable Card overload, and null gives a plain card. Both
    // get the same shape and colour, and both fill the width after any caller modifier.
    if (onClick != null) Card(onClick, modifier.fillMaxWidth(), shape = shape, colors = colors, content = content)
    else Card(modifier.fillMaxWidth(), shape = shape, colors = colors, content = content)
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier.padding(vertical = 4.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
}

@Composable
fun EmptyState(icon: ImageVector, title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    // The body text is skipped when it is blank. The button appears only when both the label and
    // the callback are given, so passing just one of them shows nothing.
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        if (body.isNotBlank()) Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) Button(onAction) { Text(actionLabel) }
    }
}

@Composable
fun Pill(text: String, container: Color, content: Color) {
    // RoundedCornerShape(50) rounds each corner by 50 percent of the size, which gives fully
    // rounded ends.
    Text(text, Modifier.clip(RoundedCornerShape(50)).background(container).padding(horizontal = 10.dp, vertical = 4.dp), color = content, style = MaterialTheme.typography.labelMedium)
}

/** An amount in rupees with thousands separators, e.g. "रू 12,000". */
fun formatNpr(amount: Long): String = Region.currencySymbol + "%,d".format(Locale.US, amount)

/** How long ago a moment was, in the largest whole unit. */
fun timeAgo(millis: Long): String {
    // Whole minutes elapsed, rounded down by integer division. A moment in the future is clamped
    // to 0 and shows "just now". For example, 90 minutes gives "1h ago" (90/60), and 3000 minutes
    // gives "2d ago" (3000/1440).
    val minutes = ((System.currentTimeMillis() - millis) / 60_000L).coerceAtLeast(0)
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "${minutes}m ago"
        minutes < 60 * 24 -> "${minutes / 60}h ago"
        else -> "${minutes / (60 * 24)}d ago"
    }
}

/** A listing photo; a plain shape stands in while it loads or when there is none. */
@Composable
fun ListingPhoto(url: String, modifier: Modifier = Modifier) {
    // The same flat colour stands in while the image loads and when loading fails. A blank URL
    // skips loading and draws a box of that colour instead.
    val placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant)
    if (url.isBlank()) Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant))
    else AsyncImage(url, null, modifier, placeholder = placeholder, error = placeholder, contentScale = ContentScale.Crop)
}

/** The price with the rent period's suffix, e.g. "रू 12,000 /month". */
internal fun priceLabel(price: Long, kind: ListingKind, period: PricePeriod): String =
    formatNpr(price) + if (kind == ListingKind.Rent) period.suffix else ""

@Composable
fun ListingCard(listing: Listing, onClick: () -> Unit, showStatus: Boolean = false) {
    AppCard(onClick = onClick) {
        // A listing with no photos passes an empty string, which ListingPhoto draws as a plain
        // box.
        ListingPhoto(listing.photoUrls.firstOrNull().orEmpty(), Modifier.fillMaxWidth().height(160.dp))
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(listing.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(priceLabel(listing.price, listing.kind, listing.pricePeriod), style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.primary)
            // Blank parts are dropped before joining, so a missing area leaves no stray comma.
            // When both parts are blank, the line is empty.
            Text(listOf(listing.area, listing.city).filter { it.isNotBlank() }.joinToString(", "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The status pill shows the enum constant's name as written, without translation.
            if (showStatus) Pill(listing.status.name, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
        }
    }
}

@Composable
fun ListingMiniCard(listing: Listing, onClick: () -> Unit) {
    // The 180dp width comes before AppCard's fillMaxWidth, so the card stays 180dp wide.
    AppCard(Modifier.width(180.dp), onClick = onClick) {
        ListingPhoto(listing.photoUrls.firstOrNull().orEmpty(), Modifier.fillMaxWidth().height(100.dp))
        Column(Modifier.padding(8.dp)) {
            Text(listing.title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(priceLabel(listing.price, listing.kind, listing.pricePeriod), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** Grey blocks in a card's shape while listings load. */
@Composable
fun SkeletonListingCard() {
    // The blocks copy ListingCard's layout: a 160dp photo area, then title and price bars at 70
    // and 40 percent of the width.
    val block = MaterialTheme.colorScheme.surfaceVariant
    AppCard {
        Box(Modifier.fillMaxWidth().height(160.dp).background(block))
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(Modifier.fillMaxWidth(0.7f).height(16.dp).background(block))
            Box(Modifier.fillMaxWidth(0.4f).height(14.dp).background(block))
        }
    }
}

/**
 * A booking with its listing and status; each action shows only when its callback is given (the
 * client's cancel, chat and review, the owner's accept, decline and mark deal done).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BookingCard(
    booking: Booking,
    onCancel: (() -> Unit)? = null,
    onChat: (() -> Unit)? = null,
    onReview: (() -> Unit)? = null,
    onAccept: (() -> Unit)? = null,
    onDecline: (() -> Unit)? = null,
    onComplete: (() -> Unit)? = null,
) {
    val s = LocalStrings.current
    AppCard {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The photo is clipped to a 72dp rounded square, and an empty URL gives the same flat
            // box as elsewhere.
            ListingPhoto(booking.listingPhotoUrl, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)))
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(booking.listingTitle, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(priceLabel(booking.listingPrice, booking.listingKind, booking.listingPricePeriod), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
                Text(listOf(booking.listingArea, booking.listingCity).filter { it.isNotBlank() }.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                // The date line is shown only when a check-in is set; the check-out is printed as
                // is.
                if (booking.checkIn.isNotBlank()) Text("${booking.checkIn} → ${booking.checkOut}", style = MaterialTheme.typography.bodySmall)
                Pill(booking.status.name, MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.colorScheme.onSecondaryContainer)
            }
        }
        // FlowRow wraps the buttons onto more lines when they do not fit. They always appear in
        // the order accept, decline, mark done, chat, review, cancel, whichever of them are
        // present.
        FlowRow(Modifier.padding(start = 12.dp, end = 12.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            onAccept?.let { Button(it, content = acceptButtonText) }
            onDecline?.let { OutlinedButton(it, content = declineButtonText) }
            onComplete?.let { Button(it, content = markDealDoneButtonText) }
            onChat?.let { OutlinedButton(it, content = openChatButtonText) }
            // The review label comes from LocalStrings, while the other action labels are the
            // fixed English ones above.
            onReview?.let { Button(it) { Text(s.leaveReview) } }
            onCancel?.let { TextButton(it, content = cancelRequestButtonText) }
        }
    }
}
