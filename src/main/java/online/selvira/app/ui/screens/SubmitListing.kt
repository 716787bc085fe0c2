/*
 * Raises submitting around the repository call and reports the outcome in message; only a
 * successful submit clears the stored draft and calls onDone.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ListingDraft

internal suspend fun submitListing(
    submitting: MutableState<Boolean>,
    repository: ApiMarketplaceRepository,
    draft: MutableState<ListingDraft>,
    onDone: () -> Unit,
    message: MutableState<String>
) {
    submitting.value = true
    runCatching {
        repository.submitListing(draft.value)
    }.onSuccess {
        repository.clearDraft()
        message.value = "Submitted for review."
        onDone()
    }.onFailure {
        // Uses fixed text when the throwable carries no message.
        message.value = it.message ?: "Submit failed."
    }
    submitting.value = false
}
