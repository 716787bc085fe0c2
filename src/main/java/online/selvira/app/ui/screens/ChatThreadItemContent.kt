/*
 * Renders one row of the chat thread list, chosen by index: either a day-divider label or a
 * message bubble wired to reply, retry and jump-to-original callbacks. The shared highlightId
 * state decides which bubble is drawn highlighted. It is also passed to jumpToOriginal together
 * with displayRows, listState and threadScope whenever a bubble asks to jump to an original
 * message id.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.model.ChatMessage

/**
 * Per-row content for the chat thread LazyColumn. Renders a day divider or a
 * message bubble, highlighting the bubble whose id matches [highlightId].
 */
class ChatThreadItemContent(
    private val items: List<ChatRowItem>,
    private val messages: List<ChatMessage>,
    private val onReply: (ChatMessage) -> Unit,
    private val displayRows: List<ChatRowItem>,
    private val threadScope: CoroutineScope,
    private val listState: LazyListState,
    private val onRetry: (ChatMessage) -> Unit,
    private val highlightId: MutableState<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside the list, so the caller's item count must
        // match this list.
        when (val row = items[index]) {
            is ChatRowItem.DayDivider -> DayDividerRow(row.label)
            is ChatRowItem.Bubble -> {
                val message = row.message
                // The group flags decide the bubble decoration: the first bubble of a group gets
                // the tail and the last gets the timestamp, so a one-message group shows both.
                // Reading highlightId.value here makes the row recompose when the highlighted id
                // changes.
                MessageBubble(
                    message = message,
                    showTail = row.firstInGroup,
                    showTimestamp = row.lastInGroup,
                    status = row.status,
                    highlighted = highlightId.value == message.id,
                    messages = messages,
                    onReply = onReply,
                    onJumpToOriginal = { id ->
                        jumpToOriginal(
                            displayRows = displayRows,
                            threadScope = threadScope,
                            listState = listState,
                            highlightId = highlightId,
                            originalId = id,
                        )
                    },
                    onRetry = { onRetry(message) },
                )
            }
        }
    }
}
