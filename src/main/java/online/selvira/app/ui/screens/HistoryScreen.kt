/*
 * Shows a history screen with two sections: listings the user recently viewed, and bookings that
 * ended as cancelled, rejected or completed. Recently viewed listings are read from the repository
 * once when the screen enters composition. Past bookings first come from the repository's cached
 * "bookings" entry, so the list can show at once. A single call to repository.bookings() then
 * replaces that list if it succeeds. Tapping a listing passes its id to onListing, and the back
 * button calls onBack.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.ui.common.BookingCard
import online.selvira.app.ui.common.ListingMiniCard
import online.selvira.app.ui.common.SectionTitle
import online.selvira.app.ui.LocalStrings

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(
    repository: ApiMarketplaceRepository,
    onBack: () -> Unit,
    onListing: (String) -> Unit,
) {
    val strings = LocalStrings.current
    // remember has no keys, so this is read only once per entry into composition, and later views
    // do not appear until the screen is recomposed from scratch.
    val recentlyViewed = remember { repository.recentlyViewed() }
    val pastBookings = remember { mutableStateOf(repository.cached<List<Booking>>("bookings").orEmpty().filter { it.status in setOf(BookingStatus.Cancelled, BookingStatus.Rejected, BookingStatus.Completed) }) }

    // The Unit key runs this once per entry into composition; if bookings() throws, runCatching
    // drops the error and the cached list stays shown.
    LaunchedEffect(Unit) {
        runCatching { repository.bookings() }.onSuccess { pastBookings.value = it.filter { booking -> booking.status in setOf(BookingStatus.Cancelled, BookingStatus.Rejected, BookingStatus.Completed) } }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(strings.history, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onClick = onBack, content = HistoryScreenSingletons.backIconLambda) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SectionTitle(strings.recentlyViewed) }
            // With nothing viewed, the noHistory text replaces the row so the section is not left
            // blank.
            if (recentlyViewed.isEmpty()) {
                item { Text(strings.noHistory, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            } else {
                item {
                    // A horizontal lazy row inside a single column item; listing ids must be
                    // unique because they are used as lazy keys.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        items(recentlyViewed, key = { it.id }) { listing ->
                            ListingMiniCard(listing = listing, onClick = { onListing(listing.id) })
                        }
                    }
                }
            }
            item { SectionTitle(strings.pastBookings) }
            if (pastBookings.value.isEmpty()) {
                item { Text(strings.noHistory, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            } else {
                // Keyed by booking id, so ids must be unique; these cards get no click handler.
                items(pastBookings.value, key = { it.id }) { booking ->
                    BookingCard(booking)
                }
            }
        }
    }
}
