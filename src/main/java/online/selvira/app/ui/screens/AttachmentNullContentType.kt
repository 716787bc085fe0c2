package online.selvira.app.ui.screens

/**
 * Content type of a message's attachments: returns null for every attachment.
 */
val AttachmentNullContentType: (Any) -> Any? = { null }
