/*
 * Renders one chat row, deriving a preview from the channel's last cached message and passing a
 * selection action bound to the shared selected state.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ChatMessage
import online.selvira.app.model.ChatSummary

internal class ChatListItemContent(
    private val items: List<ChatSummary>,
    private val repository: ApiMarketplaceRepository,
    private val selected: MutableState<ChatSummary?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Last cached message for this channel; missing cache or no messages leaves the preview
        // empty.
        val preview = repository.cached<List<ChatMessage>>("msgs_${item.channelId}")?.lastOrNull()?.let {
            when {
                it.content.isNotBlank() -> "${if (it.mine) "You: " else ""}${it.content}"
                it.attachments.isNotEmpty() -> "\uD83D\uDCCE Attachment"
                else -> ""
            }
        } ?: ""
        // Remembered per item, so the select action is rebuilt only when the item changes.
        ChatRow(item, preview, remember(item) { ChatSelectAction(item, selected) })
    }
}
