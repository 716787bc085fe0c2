/*
 * Renders one booking row of a lazy list as a BookingCard, giving the card only the actions the
 * booking allows. The class holds shared Compose state (loading flag, message, cooldown, booking
 * list, load failure and review draft) and hands it to the action objects, so an action can update
 * state the surrounding screen reads. Each action is remembered per composition and rebuilt when
 * its keys change. A null action leaves that control off the card.
 */
package online.selvira.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking
import online.selvira.app.model.BookingStatus
import online.selvira.app.ui.common.BookingCard

class BookingItemContent(
    private val items: List<Booking>,
    private val coroutineScope: CoroutineScope,
    private val repository: ApiMarketplaceRepository,
    private val onOpenChat: (String) -> Unit,
    private val loading: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val cooldownMinutes: MutableState<Int>,
    private val bookings: MutableState<List<Booking>>,
    private val loadFailed: MutableState<Boolean>,
    private val reviewing: MutableState<Booking?>,
    private val reviewStars: MutableIntState,
    private val reviewText: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val b = items[index]
        // animateItem animates this row when it is inserted, removed or moved in the lazy list.
        Box(Modifier.animateItem(), contentAlignment = Alignment.TopStart) {
            val onCancel =
                if (b.canClientCancel) {
                    // Keying on `b` rebuilds the lambda when the Booking instance changes,
                    // so the action always uses the booking that is being shown.
                    remember(coroutineScope, repository, b) {
                        CancelBookingAction(
                            coroutineScope,
                            repository,
                            b,
                            loading,
                            message,
                            cooldownMinutes,
                            bookings,
                            loadFailed
                        )
                    }
                } else {
                    null
                }
            val onChat =
                if (b.status == BookingStatus.Accepted) {
                    // Chat is offered only for Accepted bookings; keying on onOpenChat as well
                    // means a new callback replaces the remembered action.
                    remember(onOpenChat, coroutineScope, repository, b) {
                        OpenChatAction(b, onOpenChat, coroutineScope, repository, message)
                    }
                } else {
                    null
                }
            val onReview =
                if (b.canReview) {
                    // The review state holders are fixed constructor fields, so only the booking
                    // decides which action is built.
                    remember(b) {
                        OpenReviewAction(b, reviewing, reviewStars, reviewText)
                    }
                } else {
                    null
                }
            BookingCard(
                booking = b,
                onCancel = onCancel,
                onChat = onChat,
                onReview = onReview
            )
        }
    }
}
