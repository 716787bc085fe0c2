/*
 * Pairs a token with its user's profile.
 */
package online.selvira.app.model

data class AuthSession(
    val token: String = "",
    val user: UserProfile = UserProfile()
) {
    val isSignedIn: Boolean get() = token.isNotBlank()
    /**
     * Needs a non-blank phone and no suspension, and does not look at the token.
     */
    val isVerified: Boolean get() = user.phone.isNotBlank() && !user.suspended
}
