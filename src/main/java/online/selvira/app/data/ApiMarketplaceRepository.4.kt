package online.selvira.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import online.selvira.app.model.AuthSession
import online.selvira.app.model.ChatAttachment
import online.selvira.app.model.ChatMessage
import org.json.JSONArray
import org.json.JSONObject

class ApiMarketplaceRepository {
    private val _session: MutableStateFlow<AuthSession>

    suspend fun markChatSent(channelId: String) {
        // Failures are swallowed: marking a chat as sent is best effort and never throws to the
        // caller.
        runCatching { postJson("/chats/${urlPath(channelId)}/sent", JSONObject(), true) }
    }

    suspend fun markChatRead(channelId: String) {
        runCatching {
            // Read state is sent as a client-clock timestamp in epoch milliseconds through PATCH
            // on shared prefs, not a per-channel path.
            postJsonMethod("PATCH", "/chats/prefs", JSONObject()
                .put("channelId", channelId)
                .put("lastReadAt", System.currentTimeMillis()), true)
        }
    }

    suspend fun acceptChat(channelId: String) {
        // Unlike the mark calls, failures here propagate to the caller.
        postJson("/chats/${urlPath(channelId)}/accept", JSONObject(), true)
    }

    suspend fun chatMessages(channelId: String): List<ChatMessage> {
        val payload = getJson("/chats/${urlPath(channelId)}/messages?limit=80", true)
        // A response with no messages array yields an empty list rather than an error.
        val items = payload.optJSONArray("messages") ?: return emptyList()
        return (0 until items.length()).map { index -> items.getJSONObject(index).toChatMessage() }
    }

    suspend fun sendChatMessage(channelId: String, content: String, replyToMessageId: String = "", attachments: List<ChatAttachment> = emptyList()): ChatMessage {
        val payload = postJson("/chats/${urlPath(channelId)}/messages", JSONObject()
            .put("content", content)
            .put("replyToMessageId", replyToMessageId)
            .put("attachments", JSONArray(attachments.map { attachment -> attachment.toJson() })), true)
        return payload.getJSONObject("message").toChatMessage()
    }


    suspend fun registerNotificationToken(token: String, platform: String = "android") {
        // Blank tokens are dropped before any request; registration errors are swallowed below.
        if (token.isBlank()) return
        runCatching {
            postJson("/notification-tokens", JSONObject()
                .put("token", token)
                .put("platform", platform), true)
        }
    }

    suspend fun registerFirebaseTokenIfAvailable() = withContext(Dispatchers.IO) {
        // Without a signed-in session there is nothing to attach the token to, so the lookup is
        // skipped.
        if (_session.value.token.isBlank()) return@withContext
        // Fetches the Firebase messaging token through reflection
        val token = runCatching {
            val firebaseMessagingClass = Class.forName("com.google.firebase.messaging.FirebaseMessaging")
            val messaging = firebaseMessagingClass.getMethod("getInstance").invoke(null)
            val task = firebaseMessagingClass.getMethod("getToken").invoke(messaging)
            val taskClass = Class.forName("com.google.android.gms.tasks.Task")
            val tasksClass = Class.forName("com.google.android.gms.tasks.Tasks")
            // Tasks.await blocks the calling thread until the token task finishes, so this runs on
            // Dispatchers.IO; any missing class, failed task or non-String result becomes null.
            tasksClass.getMethod("await", taskClass).invoke(null, task) as? String
        }.getOrNull()
        if (!token.isNullOrBlank()) registerNotificationToken(token)
    }
}
