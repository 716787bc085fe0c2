/*
 * Wraps opening a booking's chat as a no-argument click handler, handing the callback, scope,
 * repository and message state to openChat.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.Booking

internal class OpenChatAction(
    private val booking: Booking,
    private val onOpenChat: (String) -> Unit,
    private val scope: CoroutineScope,
    private val repository: ApiMarketplaceRepository,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Passes all captured values through unchanged.
        openChat(onOpenChat, scope, repository, message, booking)
    }
}
