/*
 * Shows an owner's dashboard in one lazy column: stat tiles, a create-listing card, status filter
 * chips, the owner's listings and incoming booking requests, plus a bottom sheet for changing one
 * listing's status. State starts from repository cache entries and is refreshed by reload, which a
 * first-composition effect runs. Every user action goes through act, which runs the repository
 * call, records its error and then reloads. ListingManageAction and StatusFilterClick only write
 * shared MutableState, and the screen reacts on its next composition.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingStatus
import online.selvira.app.model.OwnerStats
import online.selvira.app.ui.LocalStrings
import online.selvira.app.ui.common.AppCard
import online.selvira.app.ui.common.BookingCard
import online.selvira.app.ui.common.EmptyState
import online.selvira.app.ui.common.SectionTitle

/** Opens the manage sheet for one listing. */
internal class ListingManageAction(
    private val listing: Listing,
    private val managing: MutableState<Listing?>,
) : () -> Unit {
    /**
     * Setting managing makes the screen compose the ModalBottomSheet for this listing; the sheet
     * clears it again on dismiss or on a status change.
     */
    override fun invoke() { managing.value = listing }
}

/** Filters the listings by a status; tapping the selected chip again shows all. */
internal class StatusFilterClick(
    private val status: ListingStatus,
    private val statusFilter: MutableState<ListingStatus?>,
) : () -> Unit {
    /**
     * With no filter, tapping Paused sets Paused; tapping Paused again sets null; tapping Approved
     * while Paused is set switches straight to Approved.
     */
    override fun invoke() { statusFilter.value = if (statusFilter.value == status) null else status }
}

/** A status chip's text: the status and how many listings have it. */
internal fun StatusChipLabel(status: ListingStatus, count: Int): @Composable () -> Unit = { Text("${status.name} ($count)") }

/**
 * Needs the experimental opt-in for ModalBottomSheet. ownerFocus is a booking id to list first
 * among requests, and onOpenChat receives a booking's chat channel id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OwnerDashboardScreen(
    repository: ApiMarketplaceRepository,
    onCreateListing: () -> Unit,
    ownerFocus: String = "",
    onOpenChat: (String) -> Unit = {},
) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    // Seeded from the repository cache so a revisit shows the last known dashboard at once.
    val stats = remember { mutableStateOf(repository.cached<OwnerStats>("owner_stats") ?: OwnerStats()) }
    val listings = remember { mutableStateOf(repository.cached<List<Listing>>("owner_listings").orEmpty()) }
    val bookings = remember { mutableStateOf(repository.cached<List<Booking>>("owner_bookings").orEmpty()) }
    val statusFilter = remember { mutableStateOf<ListingStatus?>(null) }
    val managing = remember { mutableStateOf<Listing?>(null) }
    val message = remember { mutableStateOf("") }

    // Each part loads on its own, so one failing call does not hide the others.
    fun reload() = scope.launch {
        // The three calls run one after another in one coroutine. A failed stats or listings call
        // keeps the old value and sets no message; only a failed bookings call writes its error to
        // message.
        runCatching { repository.ownerStats() }.onSuccess { stats.value = it }
        runCatching { repository.ownerListings() }.onSuccess { listings.value = it }
        runCatching { repository.ownerBookings() }.onSuccess { bookings.value = it }.onFailure { message.value = it.message.orEmpty() }
    }

    // Every change reloads the whole dashboard, since a status change moves the stats too.
    fun act(block: suspend () -> Unit) = scope.launch {
        // Cleared first so an error from an earlier action does not linger after this one
        // succeeds.
        message.value = ""
        runCatching { block() }.onFailure { message.value = it.message.orEmpty() }
        // Runs whether block failed or not. reload launches its own coroutine, so act does not
        // wait for it, and if that reload's bookings call fails, its error replaces the one from
        // block.
        reload()
    }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    // Example: listings [A Approved, B Paused] with filter Paused give [B]; with no filter both
    // are shown.
    val shown = statusFilter.value?.let { f -> listings.value.filter { it.status == f } } ?: listings.value
    // One chip per ListingStatus in declaration order, whether or not any listing has that status.
    val statuses = ListingStatus.entries
    // The booking opened from a notification is listed first.
    val requests = bookings.value.sortedBy { if (it.id == ownerFocus) 0 else 1 }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            SectionTitle(s.performance)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    s.statViews to stats.value.totalViews.toString(),
                    s.statRequests to stats.value.requests.toString(),
                    s.statAccepted to stats.value.accepted.toString(),
                    s.statLive to stats.value.liveListings.toString(),
                ).forEach { (label, value) ->
                    AppCard(Modifier.weight(1f)) {
                        Column(Modifier.padding(10.dp)) {
                            Text(value, style = MaterialTheme.typography.titleLarge)
                            Text(label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        item {
            AppCard {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(s.listYourSpace, style = MaterialTheme.typography.titleMedium)
                    Text(s.ownerLine1, style = MaterialTheme.typography.bodySmall)
                    Text(s.ownerLine2, style = MaterialTheme.typography.bodySmall)
                    Button(onCreateListing) { Text(s.createListing) }
                }
            }
        }
        item {
            SectionTitle(s.yourListings)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    statuses.size,
                    key = OwnerDashboardItemKey({ st: ListingStatus -> st.name }, statuses),
                    contentType = OwnerDashboardItemContentType(OwnerDashboardNoContentType, statuses),
                ) { i -> OwnerDashboardStatusChipItem(statuses, listings, statusFilter)(this, i) }
            }
        }
        // Checks all listings, not shown, so a filter that matches nothing leaves an empty list
        // without this empty state.
        if (listings.value.isEmpty()) {
            item { EmptyState(Icons.Filled.Home, s.noListings, s.noListingsBody) }
        }
        // Only the filtered listings count, so the note hides when the filter excludes every
        // pending listing.
        if (shown.any { it.status == ListingStatus.PendingReview }) {
            item { Text(s.pendingReviewNote, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        // Rendered by index over shown, with each listing's id passed to the key helper, so keys
        // stay unique only while listing ids are.
        items(
            shown.size,
            key = OwnerDashboardItemKey({ l: Listing -> l.id }, shown),
        ) { i -> OwnerDashboardListingItem(shown, managing)(this, i) }
        item { SectionTitle(s.bookingRequests) }
        // Keyed by booking id. A callback is passed only where its action applies: chat when a
        // channel id exists, accept and decline for Requested, complete for Accepted; the others
        // get null.
        items(requests, key = { it.id }) { b ->
            BookingCard(
                booking = b,
                onChat = if (b.chatChannelId.isNotBlank()) ({ onOpenChat(b.chatChannelId) }) else null,
                onAccept = if (b.status == BookingStatus.Requested) ({ act { repository.respondToBooking(b.id, true) } }) else null,
                onDecline = if (b.status == BookingStatus.Requested) ({ act { repository.respondToBooking(b.id, false) } }) else null,
                onComplete = if (b.status == BookingStatus.Accepted) ({ act { repository.completeBooking(b.id) } }) else null,
            )
        }
        if (message.value.isNotBlank()) {
            item { Text(message.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    }

    // The sheet exists only while managing holds a listing; dismissing it clears managing, which
    // removes the sheet.
    managing.value?.let { listing ->
        ModalBottomSheet(onDismissRequest = { managing.value = null }) {
            Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(listing.title, style = MaterialTheme.typography.titleMedium)
                // Closes the sheet before starting the status change, so it does not stay open on
                // the old status while act and the reload run.
                fun change(to: ListingStatus) {
                    managing.value = null
                    act { repository.setOwnerListingStatus(listing.id, to) }
                }
                // Approved can move to Paused or Rented, and Paused or Rented back to Approved;
                // every other status, such as PendingReview, gets no buttons, only the title.
                when (listing.status) {
                    ListingStatus.Approved -> {
                        OutlinedButton({ change(ListingStatus.Paused) }, Modifier.fillMaxWidth()) { Text(s.pauseListing) }
                        Button({ change(ListingStatus.Rented) }, Modifier.fillMaxWidth()) { Text(s.markRented) }
                    }
                    ListingStatus.Paused, ListingStatus.Rented ->
                        Button({ change(ListingStatus.Approved) }, Modifier.fillMaxWidth()) { Text(s.activateListing) }
                    else -> Unit
                }
            }
        }
    }
}
