/*
 * Holds one review's rating, comment, reviewer name and creation time in milliseconds.
 */
package online.selvira.app.model

data class ListingReview(
    val rating: Int = 0,
    val comment: String = "",
    val reviewerName: String = "",
    val createdAtMillis: Long = 0L,
)
