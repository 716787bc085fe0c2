/*
 * One chat file attachment; every field defaults to empty or zero.
 */
package online.selvira.app.model

data class ChatAttachment(
    val path: String = "",
    val url: String = "",
    val name: String = "",
    val contentType: String = "",
    val size: Long = 0,
)
