package online.selvira.app.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import online.selvira.app.data.ApiMarketplaceRepository
import online.selvira.app.model.ChatAttachment

/**
 * Uploads run one after another; if any upload fails, none of the already uploaded results are
 * added, and the failure message is shown instead.
 */
internal suspend fun CoroutineScope.uploadChatAttachments(
    uploading: MutableState<Boolean>,
    notice: MutableState<String>,
    uris: List<Uri>,
    repository: ApiMarketplaceRepository,
    attachments: MutableState<List<ChatAttachment>>,
) {
    uploading.value = true
    notice.value = ""
    runCatching {
        // Uploads at most five picked files and keeps at most ten attachments in total.
        attachments.value = (attachments.value + uris.take(5).map { repository.uploadChatAttachment(it) }).take(10)
    }.onFailure { if (it is CancellationException) throw it; notice.value = it.message ?: "Attachment upload failed." }
    // Cleared after both success and failure; a cancellation is passed on to the caller.
    uploading.value = false
}
