package online.selvira.app.ui.screens

import online.selvira.app.model.Booking

/**
 * Opens the review dialog for this booking, always starting from five stars and empty text.
 */
internal class OpenReviewAction(
    private val booking: Booking,
    private val reviewing: androidx.compose.runtime.MutableState<Booking?>,
    private val reviewStars: androidx.compose.runtime.MutableIntState,
    private val reviewText: androidx.compose.runtime.MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setReviewing(reviewing, booking)
        // Resets stars and text so input left from an earlier booking's review is not carried
        // over.
        setReviewStars(reviewStars, 5)
        setReviewText(reviewText, "")
    }
}
