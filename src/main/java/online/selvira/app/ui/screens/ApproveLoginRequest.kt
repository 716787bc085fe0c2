/*
 * Approves the notification's login request through the repository. The busy flag stays up during
 * the call, outcome becomes "approved" or "error", and busy is lowered after either result.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.AppNotification

internal suspend fun approveLogin(
    busy: MutableState<Boolean>,
    repository: ApiMarketplaceRepository,
    notification: AppNotification,
    outcome: MutableState<String?>,
) {
    busy.value = true
    runCatching { repository.approveLoginRequest(notification.requestId) }
        .onSuccess { outcome.value = "approved" }
        .onFailure { outcome.value = "error" }
    busy.value = false
}
