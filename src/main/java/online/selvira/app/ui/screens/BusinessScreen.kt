package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.BusinessPage
import online.selvira.app.model.Listing
import online.selvira.app.ui.LocalStrings
import online.selvira.app.ui.common.EmptyState
import online.selvira.app.ui.common.ListingCard
import online.selvira.app.ui.common.Pill

/** A business's public page: its name, type, verification and its listings. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BusinessScreen(ownerId: String, repository: ApiMarketplaceRepository, onBack: () -> Unit, onListing: (Listing) -> Unit) {
    val s = LocalStrings.current
    // Shows the page cached from an earlier visit while it refreshes.
    var page by remember { mutableStateOf(repository.cached<BusinessPage>("business_$ownerId")) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on reload as well as ownerId, so each retry tap runs the request again.
    LaunchedEffect(ownerId, reload) {
        // The error is cleared first, so a retry with no page shows the spinner instead of the old
        // error.
        error = null
        // A failure keeps any page already shown. Its error appears only when there is no page at
        // all.
        runCatching { repository.businessListings(ownerId) }.onSuccess { page = it }.onFailure { error = it.message }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(page?.businessName.orEmpty(), style = MaterialTheme.typography.titleMedium) },
                navigationIcon = { IconButton(onBack, content = businessBackIcon) },
            )
        },
    ) { padding ->
        val p = page
        if (p == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                // The empty state has a blank body. Its button raises reload, which reruns the
                // request.
                if (error != null) EmptyState(Icons.Filled.CloudOff, error.orEmpty(), "", s.retry) { reload++ }
                else CircularProgressIndicator()
            }
            // Skips the list while there is nothing to show.
            return@Scaffold
        }
        LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(p.businessName, style = MaterialTheme.typography.headlineSmall)
                    if (p.businessType.isNotBlank()) Text(p.businessType, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    if (p.verified) Pill(s.businessVerifiedLabel, MaterialTheme.colorScheme.primaryContainer, MaterialTheme.colorScheme.onPrimaryContainer)
                    // The count is the one the page reports, not the number of listings it holds.
                    Text("${p.listingCount} ${s.listingsWord}", style = MaterialTheme.typography.titleSmall)
                }
            }
            // Listing ids must be unique within a page, because LazyColumn refuses duplicate keys.
            items(p.listings, key = { it.id }) { listing -> ListingCard(listing, { onListing(listing) }) }
        }
    }
}
