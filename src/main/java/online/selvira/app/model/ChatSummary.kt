package online.selvira.app.model

// ── Chat ────────────────────────────────────────────────────────────────

data class ChatSummary(
    val channelId: String = "",
    val kind: String = "dm",
    val title: String = "",
    val encrypteChannelId: String = "",
    val accepted: Boolean = false,
    val unreadCount: Int = 0,
    val updatedAtMillis: Long = 0L,
    val lastReadAtMillis: Long = 0L,
    val peer: ChatPeer? = null
)
