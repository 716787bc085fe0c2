/*
 * Rows of a chat list: a day divider, or a message bubble with grouping flags and send status.
 */
package online.selvira.app.ui.screens

import online.selvira.app.model.ChatMessage

sealed interface ChatRowItem {
    data class DayDivider(val key: String, val label: String) : ChatRowItem
    data class Bubble(
        val message: ChatMessage,
        val firstInGroup: Boolean,
        val lastInGroup: Boolean,
        val status: SendStatus,
    ) : ChatRowItem
}
