/*
 * BookingsScreen shows the user's bookings in a lazy list. It starts from the cached list and then
 * refreshes through load, and it shows a countdown card until the next booking is allowed, a retry
 * card after a failed load, an empty state, one row per booking and a review dialog. All state
 * lives in remembered MutableState holders created in BookingsScreen. They are passed by reference
 * to load, openChat, BookingItemContent and submitReview, so those functions write into the same
 * values the screen reads and recomposes on. The dialog is driven only by selectedBooking being
 * non-null.
 */
package online.selvira.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.ui.LocalStrings
import online.selvira.app.ui.common.AppCard
import online.selvira.app.ui.common.EmptyState
import online.selvira.app.ui.common.SectionTitle

/**
 * A blank focusBookingId keeps the list order; otherwise the booking with that id is moved to the
 * top. onOpenChat receives a chat channel id, taken either from the booking or from
 * repository.startDm.
 */
@Composable
fun BookingsScreen(
    repository: ApiMarketplaceRepository,
    focusBookingId: String = "",
    onOpenChat: (String) -> Unit = {}
) {
    val strings = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Seeded from the repository cache under "bookings" (empty when nothing is cached), so rows
    // can appear before the network load finishes.
    val bookings = remember { mutableStateOf(repository.cached<List<Booking>>("bookings").orEmpty()) }
    // Starts true, so the no-bookings card, which needs loading to be false, cannot flash before
    // the first load completes.
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val loadFailed = remember { mutableStateOf(false) }
    // Default of 60 minutes, used until bookingLimits succeeds; if that call fails, the last value
    // is kept.
    val cooldownMinutes = remember { mutableStateOf(60) }
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val selectedBooking = remember { mutableStateOf<Booking?>(null) }
    // New reviews start at five stars.
    val rating = remember { mutableIntStateOf(5) }
    val review = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition; load only launches into scope and
    // returns, and the requests run in the remembered scope.
    LaunchedEffect(Unit) {
        load(scope, loading, message, repository, cooldownMinutes, bookings, loadFailed)
    }

    // Ticking every second is what moves the countdown. Keying on bookings.value cancels and
    // restarts the loop when the list changes, which refreshes now at once.
    LaunchedEffect(bookings.value) {
        while (true) {
            now.value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    // The next request is allowed once the cooldown since the newest booking has passed
    val lastBookingCreatedAt = bookings.value.maxOfOrNull { it.createdAtMillis } ?: 0L
    // Example: newest booking created at 1,000,000 ms with a 60-minute cooldown gives 1,000,000 +
    // 3,600,000 = 4,600,000 ms.
    val nextBookingAt = lastBookingCreatedAt + cooldownMinutes.value * 60_000L
    // Continuing the example, at now = 4,000,000 this is 600,000 ms (10:00). Once the cooldown has
    // passed it is clamped to 0, which hides the card.
    val remainingMs = (nextBookingAt - now.value).coerceAtLeast(0L)
    // The focused booking is listed first
    val sorted = if (focusBookingId.isBlank()) bookings.value else bookings.value.sortedBy { if (it.id == focusBookingId) 0 else 1 }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            SectionTitle(strings.yourRequests)
            AnimatedVisibility(loading.value && bookings.value.isEmpty(), content = bookingsProgress)
        }
        // The card needs at least one booking with a positive timestamp (0L means none) and time
        // still remaining.
        if (lastBookingCreatedAt > 0L && remainingMs > 0L) {
            item {
                // Minutes are not folded into hours: 5,399,000 ms gives 89 minutes and 59 seconds,
                // shown as "89:59".
                val minutes = (remainingMs / 60_000L).toInt()
                val seconds = (remainingMs % 60_000L / 1_000L).toInt()
                val label = "%02d:%02d".format(minutes, seconds)
                AppCard {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.DateRange, null, tint = MaterialTheme.colorScheme.primary)
                        // nextBookingIn is used as a format pattern with the mm:ss label as its
                        // only argument.
                        Text(
                            String.format(strings.nextBookingIn, label),
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }
        // Retry reruns load with the same holders; load clears the message and sets loading before
        // requesting again.
        if (loadFailed.value) {
            item {
                EmptyState(
                    icon = Icons.Filled.DateRange,
                    title = "Could not load bookings",
                    body = message.value.orEmpty(),
                    actionLabel = "Retry",
                    onAction = { load(scope, loading, message, repository, cooldownMinutes, bookings, loadFailed) }
                )
            }
        }
        // The no-bookings card needs loading finished and no message, so after a failed load only
        // the retry card is shown, not both.
        if (!loading.value && message.value.isNullOrBlank() && bookings.value.isEmpty()) {
            item {
                EmptyState(Icons.Filled.DateRange, strings.noBookings, strings.noBookingsBody)
            }
        }
        // Built from sorted and given the same state holders the screen reads, so an index in the
        // items block refers to the same booking here and in rowContent.
        val rowContent = BookingItemContent(sorted, scope, repository, onOpenChat, loading, message, cooldownMinutes, bookings, loadFailed, selectedBooking, rating, review)
        // The item count comes from sorted, keeping it in step with the list rowContent indexes
        // into.
        items(sorted.size, key = ItemKey({ b: Booking -> b.id }, sorted), contentType = ItemContentType(NoContentType(), sorted)) { index ->
            with(rowContent) { invoke(index) }
        }
        // When bookings exist, a message such as a failed chat open appears under the list instead
        // of replacing it.
        if (!message.value.isNullOrBlank() && bookings.value.isNotEmpty()) {
            item { Text(message.value.orEmpty(), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The dialog shows while a booking is selected; outside taps cannot close it while a submit is
    // running.
    selectedBooking.value?.let { booking ->
        AlertDialog(
            onDismissRequest = { if (!submitting.value) selectedBooking.value = null },
            confirmButton = {
                Button(
                    enabled = !submitting.value,
                    onClick = {
                        // Started undispatched, so the submitting flag is set before a second tap
                        // can reach this button.
                        if (!submitting.value) scope.launch(start = CoroutineStart.UNDISPATCHED) {
                            // The booking captured by let is the one reviewed, even if
                            // selectedBooking changes during the submit.
                            submitReview(scope, submitting, repository, booking, rating, review, strings, selectedBooking, message, loading, cooldownMinutes, bookings, loadFailed)
                        }
                    }
                ) { Text(strings.leaveReview) }
            },
            dismissButton = {
                TextButton(
                    enabled = !submitting.value,
                    onClick = { selectedBooking.value = null }
                ) { Text(strings.cancel) }
            },
            icon = bookingsStarIcon,
            title = { Text(strings.rateStay) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(booking.listingTitle, style = MaterialTheme.typography.bodyMedium)
                    // Tapping star n sets the rating to n; stars 1 through n are tinted gold and
                    // the rest are faded.
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        (1..5).forEach { star ->
                            IconButton(
                                onClick = { rating.intValue = star },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(
                                    imageVector = Icons.Filled.Star,
                                    contentDescription = star.toString(),
                                    tint = if (star <= rating.intValue) Color(0xFFF5A623) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.3f),
                                    modifier = Modifier.size(32.dp)
                                )
                            }
                        }
                    }
                    // take(600) caps the review at 600 characters, and pasted longer text is cut
                    // at that length.
                    OutlinedTextField(
                        value = review.value,
                        onValueChange = { review.value = it.take(600) },
                        modifier = Modifier.fillMaxWidth(),
                        minLines = 2,
                        singleLine = false,
                        placeholder = { Text(strings.reviewHint) }
                    )
                }
            }
        )
    }
}

/**
 * Order matters here: limits are fetched before bookings, and loading goes back to false on both
 * success and failure because runCatching catches the exceptions.
 */
internal fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    repository: ApiMarketplaceRepository,
    cooldownMinutes: MutableState<Int>,
    bookings: MutableState<List<Booking>>,
    loadFailed: MutableState<Boolean>
) {
    scope.launch {
        loading.value = true
        message.value = null
        // A failure here is ignored; the first component of the limits result becomes the cooldown
        // in minutes.
        runCatching { repository.bookingLimits() }.onSuccess { limits -> cooldownMinutes.value = limits.first }
        runCatching {
            repository.bookings()
        }.onSuccess {
            // A failed fetch leaves the previous bookings, such as the cached ones, in place; only
            // a success replaces them.
            bookings.value = it
            loadFailed.value = false
        }.onFailure {
            // Fallback text is used when the exception has no message; the retry card shows it as
            // its body.
            message.value = it.message ?: "Could not load bookings."
            loadFailed.value = true
        }
        loading.value = false
    }
}

/**
 * If the booking already has a chat channel id, it is opened directly with no request. Otherwise a
 * DM with the owner is started and the returned id is passed to onOpenChat; on failure, message is
 * set and shown under the list.
 */
internal fun openChat(
    onOpenChat: (String) -> Unit,
    scope: CoroutineScope,
    repository: ApiMarketplaceRepository,
    message: MutableState<String?>,
    booking: Booking
) {
    if (booking.chatChannelId.isNotBlank()) {
        onOpenChat(booking.chatChannelId)
    } else {
        scope.launch {
            runCatching { repository.startDm(booking.ownerId) }
                .onSuccess(onOpenChat)
                .onFailure { message.value = it.message ?: "Could not open chat." }
        }
    }
}

// Plain state writes and reads, named for the row actions and the review submit that use them.
internal fun setMessage(message: MutableState<String?>, value: String?) { message.value = value }
/**
 * The booking held here is the one the review dialog is open for; null closes the dialog.
 */
internal fun setReviewing(reviewing: MutableState<Booking?>, value: Booking?) { reviewing.value = value }
/**
 * No range check is made here, but the star buttons only ever write values from 1 to 5.
 */
internal fun setReviewStars(reviewStars: MutableIntState, value: Int) { reviewStars.intValue = value }
internal fun setReviewText(reviewText: MutableState<String>, value: String) { reviewText.value = value }
internal fun setReviewSubmitting(submitting: MutableState<Boolean>, value: Boolean) { submitting.value = value }
internal fun getReviewStars(reviewStars: MutableIntState): Int = reviewStars.intValue
internal fun getReviewText(reviewText: MutableState<String>): String = reviewText.value
