package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import online.selvira.app.model.Listing
import online.selvira.app.ui.common.ListingCard

/**
 * Body of the listing items in the owner dashboard's lazy list: each
 * listing is shown as a [ListingCard] inside an item-animated [Box].
 */
internal class OwnerDashboardListingItem(
    private val items: List<Listing>,
    private val managing: MutableState<Listing?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be below items.size, otherwise this throws;
        // the list must be the same one the item count was taken from.
        val listing = items[index]
        Box(
            modifier = with(scope) { Modifier.animateItem() },
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed on the listing so a recycled slot showing a different listing gets a new
            // action instead of reusing the old one.
            val onClick = remember(listing) { ListingManageAction(listing, managing) }
            ListingCard(
                listing = listing,
                onClick = onClick,
                showStatus = true,
            )
        }
    }
}
