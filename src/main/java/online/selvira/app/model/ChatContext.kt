/*
 * Channel state for a chat; by default kind is dm, unaccepted, with no peers.
 */
package online.selvira.app.model

data class ChatContext(
    val channelId: String = "",
    val kind: String = "dm",
    val accepted: Boolean = false,
    val encrypteChannelId: String = "",
    val myEncrypteUserId: String = "",
    val peers: List<ChatPeer> = emptyList(),
)
