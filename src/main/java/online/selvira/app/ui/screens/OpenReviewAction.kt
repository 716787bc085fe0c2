/*
 * Opens the review form for one booking as a click handler.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import online.selvira.app.model.Booking

internal class OpenReviewAction(
    private val booking: Booking,
    private val reviewing: MutableState<Booking?>,
    private val reviewStars: MutableIntState,
    private val reviewText: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setReviewing(reviewing, booking)
        // Resets stars to 5 and text to empty, so an earlier draft never carries over.
        setReviewStars(reviewStars, 5)
        setReviewText(reviewText, "")
    }
}
