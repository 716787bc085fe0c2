/*
 * Draws the listing at a given position as a ListingCard, passing taps to onListing through a
 * remembered ListingClick so the same handler object survives recompositions.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import online.selvira.app.model.Listing
import online.selvira.app.ui.common.ListingCard

class ItemContent(
    private val items: List<Listing>,
    private val onListing: (Listing) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException, so callers must pass positions
        // below items.size.
        val listing = items[index]
        // Reuse the click handler until the callback or the listing changes
        val onClick = remember(onListing, listing) { ListingClick(listing, onListing) }
        ListingCard(listing = listing, onClick = onClick)
    }
}
