/*
 * Renders the chip at a list index as a FilterChip, reading the shared listings and filter state
 * at composition so its count and selection follow their current values.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import online.selvira.app.model.Listing
import online.selvira.app.model.ListingStatus

// One status filter chip, labelled with the number of listings in that status.
internal class OwnerDashboardStatusChipItem(
    private val items: List<ListingStatus>,
    private val listingsState: MutableState<List<Listing>>,
    private val statusFilter: MutableState<ListingStatus?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val status = items[index]
        val listings = listingsState.value
        // Scans every listing for each chip, so three listings with two in this status give a
        // count of 2.
        val count = listings.count { listing -> listing.status == status }
        val isSelected = statusFilter.value == status
        // Keyed on status, so recompositions reuse one handler until the status changes.
        val onClick = remember(status) { StatusFilterClick(status, statusFilter) }
        val label = StatusChipLabel(status, count)
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = label,
        )
    }
}
