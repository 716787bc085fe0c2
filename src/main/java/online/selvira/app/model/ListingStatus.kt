/*
 * Names the seven states a listing can be in, such as Draft, PendingReview and Rented.
 */
package online.selvira.app.model

enum class ListingStatus {
    Draft,
    PendingReview,
    Approved,
    Rejected,
    Paused,
    Suspended,
    Rented,
}
