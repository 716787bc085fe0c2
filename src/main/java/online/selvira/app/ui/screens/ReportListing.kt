/*
 * Reports the current listing to the repository, keeping sending true while the call runs. The
 * outcome is shown in a snackbar, and showReport is cleared only on success.
 */
package online.selvira.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Listing
import online.selvira.app.ui.Strings

suspend fun reportListing(
    current: Listing?,
    sending: MutableState<Boolean>,
    repo: ApiMarketplaceRepository,
    reason: String,
    snack: SnackbarHostState,
    strings: Strings,
    showReport: MutableState<Boolean>,
) {
    sending.value = true
    // With no listing, sending is reset before the early return so the flag does not stay true.
    current ?: run { sending.value = false; return }
    runCatching {
        repo.report("listing", current.id, reason)
    }.onSuccess {
        showReport.value = false
        snack.showSnackbar(strings.reportSent)
    }.onFailure { snack.showSnackbar(it.message ?: "Report failed.") }
    // showSnackbar suspends until the snackbar is dismissed, so this reset waits for that.
    sending.value = false
}
