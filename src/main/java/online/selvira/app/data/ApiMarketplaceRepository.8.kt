package online.selvira.app.data

import android.content.Context
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import online.selvira.app.model.ChatAttachment
import online.selvira.app.model.MediaUpload
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ApiMarketplaceRepository(
    private val http: OkHttpClient,
    private val appContext: Context,
) {

    suspend fun submitOwnerVerification(
        idFrontUrl: String,
        idBackUrl: String,
        selfieVideoUrl: String,
    ): String {
        val body = JSONObject()
            .put("governmentIdFrontUrl", idFrontUrl)
            .put("governmentIdBackUrl", idBackUrl)
            .put("selfieVideoUrl", selfieVideoUrl)
        val result = postJson("/owner-verifications", body, authenticated = true)
        // When the response has no message field, this fixed confirmation text is returned.
        return result.optString("message", "Owner verification submitted.")
    }

    suspend fun createMediaUpload(kind: String, contentType: String): MediaUpload {
        val body = JSONObject()
            .put("kind", kind)
            .put("contentType", contentType)
        return postJson("/media/sign-upload", body, authenticated = true).toMediaUpload()
    }

    suspend fun uploadToSignedUrl(uri: Uri, contentType: String, upload: MediaUpload): String = withContext(Dispatchers.IO) {
        // Fast pre-check before loading the file into memory: if the content resolver reports a
        // size larger than 100 MB, reject immediately without allocating the bytes at all.
        val reportedSize = runCatching {
            appContext.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize }
        }.getOrNull() ?: -1L
        // 104_857_600 is 100 × 1024 × 1024 bytes. An unknown size (-1) passes this check, so such
        // files are only bounded by reading them below.
        if (reportedSize > 104_857_600L) {
            throw IllegalStateException("File is too large. Please choose something under 100 MB.")
        }

        // The whole file is held in memory for the PUT body.
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { input ->
            input.readBytes()
        } ?: throw IllegalStateException("Could not read selected file.")
        uploadBytes(bytes, contentType, upload)
    }

    /** Upload a listing photo after on-device compression to JPEG. */
    suspend fun uploadListingPhoto(uri: Uri): String = withContext(Dispatchers.IO) {
        val bytes = ImageCompressor.compress(appContext, uri)
        val upload = createMediaUpload("listing_photo", "image/jpeg")
        uploadBytes(bytes, "image/jpeg", upload)
    }

    /** Upload a business document image after on-device compression to JPEG. */
    suspend fun uploadBusinessDoc(uri: Uri): String = withContext(Dispatchers.IO) {
        val bytes = ImageCompressor.compress(appContext, uri)
        val upload = createMediaUpload("business_doc", "image/jpeg")
        uploadBytes(bytes, "image/jpeg", upload)
    }

    /**
     * Upload a chat attachment: images are compressed to JPEG first, other files are sent as they are.
     * The returned [ChatAttachment] uses the uploaded file's URL for both its url and preview.
     */
    suspend fun uploadChatAttachment(uri: Uri): ChatAttachment = withContext(Dispatchers.IO) {
        val resolverType = appContext.contentResolver.getType(uri) ?: "application/octet-stream"
        val isImage = resolverType.startsWith("image/")
        val kind = "chat_attachment"
        // Images are re-encoded before upload, so the signed upload must be requested for
        // image/jpeg rather than the resolver's original image type.
        val contentType = if (isImage) "image/jpeg" else resolverType
        // The signed URL is requested before compression, so the kind and content type it is
        // issued for must match the PUT that follows.
        val upload = createMediaUpload(kind, contentType)
        val viewUrl = if (isImage) {
            val bytes = ImageCompressor.compress(appContext, uri)
            uploadBytes(bytes, "image/jpeg", upload)
        } else {
            uploadToSignedUrl(uri, contentType, upload)
        }
        // A blank display name becomes "attachment", so the attachment never has an empty name.
        val name = displayName(uri).ifBlank { "attachment" }
        val size = contentSize(uri)
        ChatAttachment(url = viewUrl, previewUrl = viewUrl, name = name, mimeType = contentType, sizeBytes = size)
    }

    /**
     * Sends the bytes as a single PUT to the presigned URL. The content type given here should
     * match the one the upload was signed for.
     */
    private fun uploadBytes(bytes: ByteArray, contentType: String, upload: MediaUpload): String {
        val request = Request.Builder()
            .url(upload.uploadUrl)
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        // use closes the response body even when the status check throws.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Upload failed (${response.code}).")
        }
        // When the server returns no view URL, the object key is returned instead, so callers may
        // receive a key rather than a fetchable URL.
        return upload.viewUrl.ifBlank { upload.objectKey }
    }

}
