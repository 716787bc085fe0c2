/*
 * Adapts a per-item content-type function to an index lookup into items.
 */
package online.selvira.app.ui.screens

class ListingDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
