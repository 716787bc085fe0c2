package online.selvira.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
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
        // The draft is captured before the upload, so edits made to it while the upload runs are
        // replaced when the video URL is written back.
        val snapshot = draft.value
        val url = repository.uploadToSignedUrl(uri, mime, upload)
        draft.value = snapshot.copy(liveVideoUrl = url)
        message.value = "Video uploaded."
    } catch (error: Throwable) {
        message.value = error.message ?: "Video upload failed. Check your connection and try again."
    }
    // Cleared after both success and failure; a cancellation that is caught here also lands here.
    uploading.value = false
}
