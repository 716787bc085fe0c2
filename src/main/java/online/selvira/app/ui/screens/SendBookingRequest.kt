/*
 * Requests a booking for the current listing between the startDate and endDate values and stores
 * the result in booking. On success it calls load with the id parameter, not current.id, and then
 * shows a confirmation snackbar; a failure shows the error message instead.
 */
package online.selvira.app.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.model.Listing
import online.selvira.app.ui.Strings

suspend fun sendBookingRequest(
    current: Listing?,
    sending: MutableState<Boolean>,
    repo: ApiMarketplaceRepository,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    snack: SnackbarHostState,
    strings: Strings,
    booking: MutableState<Booking?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    id: String,
    listing: MutableState<Listing?>,
    error: MutableState<String?>,
) {
    sending.value = true
    // A null listing returns early, with sending already reset to false.
    current ?: run { sending.value = false; return }
    runCatching {
        repo.requestBooking(current.id, startDate.value, endDate.value)
    }.onSuccess {
        booking.value = it
        // Reload the listing so its state reflects the new booking.
        load(scope, loading, repo, id, listing, error)
        snack.showSnackbar(strings.doneBookingRequested)
    }.onFailure { snack.showSnackbar(it.message ?: "Booking request failed.") }
    // This is reached after either outcome, so sending is cleared on failure too.
    sending.value = false
}
