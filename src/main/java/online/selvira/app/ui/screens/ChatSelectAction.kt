package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import online.selvira.app.model.ChatSummary

/**
 * Row tap handler for the chat list: selects [chat].
 */
internal class ChatSelectAction(
    private val chat: ChatSummary,
    private val selected: MutableState<ChatSummary?>,
) : () -> Unit {
    /**
     * Assigning the summary recomposes readers of selected; tapping the same chat again sets an
     * equal value and changes nothing.
     */
    override fun invoke() {
        selected.value = chat
    }
}
