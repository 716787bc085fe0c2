package online.selvira.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Animates the thread list to its first item.
 */
internal suspend fun scrollChatThreadToTop(listState: LazyListState) {
    // Scrolls to index 0, which is the top only while the list is not reversed.
    listState.animateScrollToItem(0)
}
