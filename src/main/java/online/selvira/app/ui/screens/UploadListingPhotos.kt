package online.selvira.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ListingDraft

/**
 * Uploads the picked photos in order, one at a time.
 */
suspend fun uploadListingPhotos(
    uploading: MutableState<Boolean>,
    uris: List<Uri>,
    draft: MutableState<ListingDraft>,
    repository: ApiMarketplaceRepository,
    message: MutableState<String>
) {
    // Caps the draft at 20 photos: with 17 already attached only 3 of the picked URIs are
    // uploaded. Duplicate URLs are dropped before the final cap. Any failure keeps the draft
    // unchanged and shows the error, and the flag is cleared either way; a cancellation is passed on.
    uploading.value = true; try { val limit = (20 - draft.value.photoUrls.size).coerceAtLeast(0); val uploaded = uris.take(limit).map { repository.uploadListingPhoto(it) }; draft.value = draft.value.copy(photoUrls = (draft.value.photoUrls + uploaded).distinct().take(20)) } catch (error: CancellationException) { throw error } catch (error: Throwable) { message.value = error.message ?: "Photo upload failed." }; uploading.value = false
}
