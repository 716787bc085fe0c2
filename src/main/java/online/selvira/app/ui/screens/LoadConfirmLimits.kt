/*
 * Fetches booking limits into confirmLimits, using a fixed fallback triple when the fetch fails,
 * and then sets showConfirm to true.
 */
package online.selvira.app.ui.screens

import androidx.compose.runtime.MutableState
import online.selvira.app.data.ApiMarketplaceRepository

suspend fun loadConfirmLimits(
    repo: ApiMarketplaceRepository,
    confirmLimits: MutableState<Triple<Int, Int, Int>>,
    showConfirm: MutableState<Boolean>,
) {
    runCatching { repo.bookingLimits() }
        .onSuccess {
            confirmLimits.value = it
        }
        // Fall back to default limits when they can't be fetched.
        .onFailure { confirmLimits.value = Triple(60, 3, 2) }
    // This runs after either branch, so showConfirm is set even when the fallback values are in
    // use.
    showConfirm.value = true
}
