/*
 * Sends a review for one booking, marking submission in progress around the call, then clearing
 * the reviewed booking, setting a thank-you message and calling load on success, or setting an
 * error message on failure.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.ui.Strings

internal suspend fun submitReview(
    scope: CoroutineScope,
    reviewSubmitting: MutableState<Boolean>,
    repository: ApiMarketplaceRepository,
    booking: Booking,
    reviewStars: MutableIntState,
    reviewText: MutableState<String>,
    strings: Strings,
    reviewing: MutableState<Booking?>,
    message: MutableState<String?>,
    loading: MutableState<Boolean>,
    cooldownMinutes: MutableState<Int>,
    bookings: MutableState<List<Booking>>,
    loadFailed: MutableState<Boolean>,
) {
    setReviewSubmitting(reviewSubmitting, true)
    // Trims the text first, so whitespace-only input is sent as an empty string.
    runCatching { repository.submitReview(booking.id, getReviewStars(reviewStars), getReviewText(reviewText).trim()) }
        .onSuccess {
            setReviewing(reviewing, null)
            setMessage(message, strings.reviewThanks)
            load(scope, loading, message, repository, cooldownMinutes, bookings, loadFailed)
        }
        .onFailure {
            setMessage(message, it.message ?: "Could not submit review.")
        }
    // runCatching holds the failure instead of throwing, so this runs after either outcome and
    // clears the in-progress flag.
    setReviewSubmitting(reviewSubmitting, false)
}
