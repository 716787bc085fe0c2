package online.selvira.app.ui.screens

// Maps a lazy list index to the content type of the item at that index
class ItemContentType(private val contentType: (String?) -> Any?, private val items: List<String?>) : Function1<Int, Any?> {
    /**
     * Each index yields the type for its own item, so items with equal types can reuse
     * compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
