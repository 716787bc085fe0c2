package online.selvira.app.model

/** Review state of an owner's identity verification. */
enum class VerificationStatus { NotSubmitted, PendingReview, Approved, Rejected }
