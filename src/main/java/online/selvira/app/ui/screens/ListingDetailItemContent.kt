/*
 * Turns a listing list into an index-based lazy item renderer that looks up each listing and shows
 * it as a mini card with a click callback.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import online.selvira.app.model.Listing
import online.selvira.app.ui.common.ListingMiniCard

fun ListingDetailItemContent(
    items: List<Listing>,
    onListing: (Listing) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val listing = items[index]
    val onClick = remember(onListing, listing) { nearbyListingClick(listing, onListing) }
    ListingMiniCard(listing, onClick)
}
