package online.selvira.app.ui.screens

import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking

/**
 * Sends the review with trimmed text; reviewSubmitting is true for the whole call.
 */
internal suspend fun submitReview(
    scope: kotlinx.coroutines.CoroutineScope,
    reviewSubmitting: androidx.compose.runtime.MutableState<Boolean>,
    repository: ApiMarketplaceRepository,
    booking: Booking,
    reviewStars: androidx.compose.runtime.MutableIntState,
    reviewText: androidx.compose.runtime.MutableState<String>,
    strings: online.selvira.app.ui.Strings,
    reviewing: androidx.compose.runtime.MutableState<Booking?>,
    message: androidx.compose.runtime.MutableState<String?>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    cooldownMinutes: androidx.compose.runtime.MutableState<Int>,
    bookings: androidx.compose.runtime.MutableState<List<Booking>>,
    loadFailed: androidx.compose.runtime.MutableState<Boolean>,
) {
    setReviewSubmitting(reviewSubmitting, true)
    // runCatching keeps a failed request from skipping the reset of reviewSubmitting below.
    runCatching { repository.submitReview(booking.id, getReviewStars(reviewStars), getReviewText(reviewText).trim()) }
        .onSuccess {
            // The dialog closes only on success; on failure it stays open with the user's input
            // kept.
            setReviewing(reviewing, null)
            setMessage(message, strings.reviewThanks)
            load(scope, loading, message, repository, cooldownMinutes, bookings, loadFailed)
        }
        .onFailure {
            setMessage(message, it.message ?: "Could not submit review.")
        }
    // Runs after both outcomes, so the submitting flag never stays stuck at true.
    setReviewSubmitting(reviewSubmitting, false)
}
