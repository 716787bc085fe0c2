/*
 * One chat participant: IDs, display name and an accepted flag.
 */
package online.selvira.app.model

data class ChatPeer(
    val userId: String = "",
    val displayName: String = "",
    val encrypteUserId: String = "",
    val encrypteUsername: String = "",
    val accepted: Boolean = false,
)
