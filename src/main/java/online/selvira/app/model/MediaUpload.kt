package online.selvira.app.model

/** Upload slot for a media object. */
data class MediaUpload(
    val objectKey: String = "",
    val uploadUrl: String = "",
    val viewUrl: String = ""
)
