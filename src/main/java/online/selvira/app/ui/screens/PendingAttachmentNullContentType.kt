/*
 * Gives every item a null content type, whatever the item.
 */
package online.selvira.app.ui.screens

internal object PendingAttachmentNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
