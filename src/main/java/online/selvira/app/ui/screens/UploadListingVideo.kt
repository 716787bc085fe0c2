package online.selvira.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ListingDraft

suspend fun uploadListingVideo(
    uploading: MutableState<Boolean>,
    message: MutableState<String>,
    repository: ApiMarketplaceRepository,
    uri: Uri,
    draft: MutableState<ListingDraft>
) {
    uploading.value = true
    message.value = "Uploading your video — this can take a minute on mobile data…"
    try {
        val mime = "video/mp4"
        val upload = repository.createMediaUpload("listing_video", mime)
        // The URL is written into the draft as it is after the upload, so edits made while the
        // upload runs are kept.
        val url = repository.uploadToSignedUrl(uri, mime, upload)
        draft.value = draft.value.copy(liveVideoUrl = url)
        message.value = "Video uploaded."
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        message.value = error.message ?: "Video upload failed. Check your connection and try again."
    }
    // Cleared after both success and failure; a cancellation is passed on to the caller.
    uploading.value = false
}
