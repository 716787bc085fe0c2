package online.selvira.app.model

/** The signed-in user as the API describes them; every field defaults, so a signed-out session has an empty one. */
data class UserProfile(
    val id: String = "",
    val displayName: String = "",
    val phone: String = "",
    val email: String = "",
    val emailVerified: Boolean = false,
    val roles: List<String> = listOf("client"),
    val ownerVerificationStatus: VerificationStatus = VerificationStatus.NotSubmitted,
    val businessName: String = "",
    val businessType: String = "",
    /** The API's own value: "not_submitted", "pending_review", "approved" or "rejected". */
    val businessStatus: String = "not_submitted",
    val suspended: Boolean = false,
)
