/*
 * One chat message with sender fields, a mine flag, reply id, attachments and creation time, all
 * defaulting empty.
 */
package online.selvira.app.model

data class ChatMessage(
    val id: String = "",
    val content: String = "",
    val senderEncrypteUserId: String = "",
    val senderName: String = "",
    val mine: Boolean = false,
    val replyToMessageId: String = "",
    val attachments: List<ChatAttachment> = emptyList(),
    val createdAtMillis: Long = 0,
)
