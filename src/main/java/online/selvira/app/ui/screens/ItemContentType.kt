package online.selvira.app.ui.screens

/**
 * Maps a list index to the content type of the item there (a booking, or a string row); index
 * must be within items. Items with equal types can reuse compositions.
 */
class ItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
