package online.selvira.app.model

/**
 * Owner verification, based on:
 *  1. A government-issued ID (front + back)
 *  2. A short selfie video
 */
data class OwnerVerification(
    val id: String = "",
    val ownerId: String = "",

    val governmentIdFrontUrl: String = "",
    val governmentIdBackUrl: String = "",

    val selfieVideoUrl: String = "",

    val status: VerificationStatus = VerificationStatus.PendingReview,
    val adminNotes: String = ""
)
