// Chats of the API stand-in (see StubServer.kt): a user's chats with unread counts from their read
// marks, direct messages (a message request until the peer accepts or replies), messages with files,
// blocking (a blocked user's messages are refused), user reports, and the chat service's session and
// channel ids.
package online.selvira.stub

import org.json.JSONArray
import org.json.JSONObject

object StubChats {
    private fun members(chat: JSONObject) = chat.getJSONArray("members").let { a -> (0 until a.length()).map { a.getString(it) } }

    private fun blocked(s: StubServer, userId: String) = s.users[userId]?.optJSONArray("blocked")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()

    /** The chat's id for a user in the chat service. */
    private fun encrypteId(userId: String) = "enc-$userId"

    private fun member(s: StubServer, c: StubCall, id: String): JSONObject {
        val chat = s.chats[id] ?: throw StubError(404, "Chat not found.")
        if (c.me !in members(chat)) throw StubError(403, "You are not a member of this chat.")
        return chat
    }

    /** The other members; the one who opened a message request has accepted it. */
    private fun peers(s: StubServer, chat: JSONObject, me: String) = JSONArray(members(chat).filter { it != me }.map { id ->
        val name = s.users[id]?.optString("displayName").orEmpty()
        JSONObject().put("userId", id).put("displayName", name).put("encrypteUserId", encrypteId(id)).put("encrypteUsername", name)
            .put("accepted", chat.optBoolean("accepted") || chat.optString("createdBy") == id)
    })

    private fun messageFor(m: JSONObject, me: String) = JSONObject(m.toString()).put("mine", m.optString("senderId") == me)

    fun register(s: StubServer) {
        s.route("GET", "/chats") { c ->
            val hidden = blocked(s, c.me)
            val mine = s.chats.values.filter { chat -> c.me in members(chat) && members(chat).none { it in hidden } }
            JSONObject().put("chats", JSONArray(mine.sortedByDescending { it.getLong("updatedAtMillis") }.map { chat ->
                val id = chat.getString("channelId")
                val lastRead = chat.getJSONObject("lastRead").optLong(c.me, 0L)
                JSONObject().put("channelId", id).put("kind", chat.getString("kind")).put("title", chat.optString("title"))
                    .put("encrypteChannelId", chat.optString("encrypteChannelId")).put("accepted", chat.optBoolean("accepted"))
                    .put("unreadCount", s.messages[id].orEmpty().count { it.optString("senderId") != c.me && it.getLong("createdAtMillis") > lastRead })
                    .put("updatedAtMillis", chat.getLong("updatedAtMillis")).put("lastReadAtMillis", lastRead)
                    .put("peers", peers(s, chat, c.me))
            }))
        }
        s.route("POST", "/chats/dm") { c ->
            val target = c.body.optString("targetUserId")
            s.user(target)
            if (target == c.me) throw StubError(400, "You cannot message yourself.")
            val chat = s.chats.values.firstOrNull { it.getString("kind") == "dm" && members(it).toSet() == setOf(c.me, target) }
                ?: s.openChat("dm", listOf(c.me, target), "").put("createdBy", c.me)
            JSONObject().put("channelId", chat.getString("channelId"))
        }
        s.route("GET", "/chats/{}/context") { c ->
            val chat = member(s, c, c.params[0])
            JSONObject().put("channelId", chat.getString("channelId")).put("kind", chat.getString("kind"))
                .put("accepted", chat.optBoolean("accepted")).put("encrypteChannelId", chat.optString("encrypteChannelId"))
                .put("myEncrypteUserId", encrypteId(c.me)).put("peers", peers(s, chat, c.me))
        }
        s.route("GET", "/chats/{}/messages") { c ->
            member(s, c, c.params[0])
            val limit = c.query["limit"]?.toIntOrNull() ?: 50
            JSONObject().put("messages", JSONArray(s.messages[c.params[0]].orEmpty().takeLast(limit).map { messageFor(it, c.me) }))
        }
        s.route("POST", "/chats/{}/messages") { c ->
            val chat = member(s, c, c.params[0])
            val others = members(chat) - c.me
            if (others.any { c.me in blocked(s, it) }) throw StubError(403, "You cannot message this user.")
            val m = JSONObject().put("id", s.newId("msg")).put("senderId", c.me).put("content", c.body.optString("content"))
                .put("senderEncrypteUserId", encrypteId(c.me)).put("senderName", s.user(c.me).optString("displayName"))
                .put("replyToMessageId", c.body.optString("replyToMessageId"))
                .put("attachments", c.body.optJSONArray("attachments") ?: JSONArray()).put("createdAtMillis", s.now())
            s.messages.getOrPut(c.params[0]) { java.util.concurrent.CopyOnWriteArrayList() } += m
            // Replying to a message request accepts it.
            if (chat.optString("createdBy", c.me) != c.me) chat.put("accepted", true)
            chat.put("updatedAtMillis", s.now())
            others.forEach { s.notify(it, "chat_message", "chat", c.params[0], JSONObject().put("channelId", c.params[0])) }
            JSONObject().put("message", messageFor(m, c.me))
        }
        s.route("POST", "/chats/{}/sent") { c ->
            member(s, c, c.params[0]).put("updatedAtMillis", s.now())
            JSONObject()
        }
        s.route("POST", "/chats/{}/accept") { c ->
            member(s, c, c.params[0]).put("accepted", true)
            JSONObject()
        }
        s.route("PATCH", "/chats/prefs") { c ->
            member(s, c, c.body.optString("channelId")).getJSONObject("lastRead").put(c.me, c.body.optLong("lastReadAt"))
            JSONObject()
        }
        s.route("PUT", "/chats/{}/encrypte-channel") { c ->
            val chat = member(s, c, c.params[0]).put("encrypteChannelId", c.body.optString("encrypteChannelId"))
            JSONObject().put("encrypteChannelId", chat.getString("encrypteChannelId"))
        }
        s.route("POST", "/encrypte/session") { c ->
            JSONObject().put("token", s.code(24)).put("encrypteUserId", encrypteId(c.me))
        }
        s.route("POST", "/users/{}/block") { c ->
            s.user(c.params[0])
            val me = s.user(c.me)
            if (c.params[0] !in blocked(s, c.me)) me.put("blocked", (me.optJSONArray("blocked") ?: JSONArray()).put(c.params[0]))
            JSONObject().put("message", "User blocked.")
        }
        s.route("POST", "/reports") { c ->
            s.reports += JSONObject().put("id", s.newId("report")).put("targetType", c.body.optString("targetType"))
                .put("targetId", c.body.optString("targetId")).put("reason", c.body.optString("reason")).put("by", c.me)
                .put("createdAtMillis", s.now())
            JSONObject().put("message", "Report submitted.")
        }
    }
}
