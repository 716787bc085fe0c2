package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import online.selvira.app.model.Listing
import online.selvira.app.ui.common.ListingMiniCard

/**
 * Every entry in items must be a Listing, or the cast throws at that index.
 */
fun ListingDetailItemContent(
    items: List<Any?>,
    onListing: (Listing) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val listing = items[index] as Listing
    val onClick = remember(onListing, listing) { nearbyListingClick(listing, onListing) }
    ListingMiniCard(listing, onClick)
}
