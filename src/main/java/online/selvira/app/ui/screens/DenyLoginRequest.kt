/*
 * Denies the notification's login request through the repository, keeping busy true during the
 * call and setting outcome to "denied", or to "error" on any failure.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.AppNotification

internal suspend fun denyLogin(
    busy: MutableState<Boolean>,
    repository: ApiMarketplaceRepository,
    notification: AppNotification,
    outcome: MutableState<String?>,
) {
    busy.value = true
    runCatching { repository.denyLoginRequest(notification.requestId) }
        .onSuccess { outcome.value = "denied" }
        .onFailure { outcome.value = "error" }
    busy.value = false
}
