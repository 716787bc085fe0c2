/*
 * Accepts a chat request through the repository. On success it marks the selected chat as accepted
 * and hands the refreshes of its messages and of the chat list to loadMessages and loadChats. On
 * failure it only sets an error notice.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ChatMessage
import online.selvira.app.model.ChatSummary

internal suspend fun acceptCurrentChat(
    repository: ApiMarketplaceRepository,
    summary: ChatSummary,
    selected: MutableState<ChatSummary?>,
    scope: CoroutineScope,
    messages: MutableState<List<ChatMessage>>,
    threadLoading: MutableState<Boolean>,
    notice: MutableState<String?>,
    loading: MutableState<Boolean>,
    chats: MutableState<List<ChatSummary>>,
) {
    // runCatching turns any exception thrown by acceptChat into the failure branch, so the caller
    // never sees it. A failure whose message is null falls back to the fixed text.
    runCatching { repository.acceptChat(summary.channelId) }
        .onSuccess {
            // Mirror the accepted state locally, then reload the thread and the chat list.
            selected.value = summary.copy(accepted = true)
            loadMessages(scope, repository, messages, threadLoading, notice, summary.channelId)
            loadChats(scope, loading, notice, repository, chats)
        }.onFailure { notice.value = it.message ?: "Could not accept chat." }
}
