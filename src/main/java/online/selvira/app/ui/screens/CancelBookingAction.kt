/*
 * Cancels one booking from a click handler: invoking it starts a coroutine that calls the
 * repository, then calls load with the screen's states on success or sets an error message on
 * failure.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking

internal class CancelBookingAction(
    private val scope: CoroutineScope,
    private val repository: ApiMarketplaceRepository,
    private val booking: Booking,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val cooldownMinutes: MutableState<Int>,
    private val bookings: MutableState<List<Booking>>,
    private val loadFailed: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Launches and returns at once, so the click handler never waits on the network call.
        scope.launch {
            runCatching { repository.cancelBooking(booking.id) }
                .onSuccess { load(scope, loading, message, repository, cooldownMinutes, bookings, loadFailed) }
                .onFailure {
                    setMessage(message, it.message ?: "Cancel failed.")
                }
        }
    }
}
