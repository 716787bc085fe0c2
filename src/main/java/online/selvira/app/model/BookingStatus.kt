/*
 * Enumerates the stages a booking's status can take.
 */
package online.selvira.app.model

/**
 * Declaration order fixes each constant's ordinal.
 */
enum class BookingStatus { Requested, Accepted, Rejected, Cancelled, Completed }
