package online.selvira.app.ui.screens

// Maps a lazy list index to the key of the item at that index
class ItemKey(private val key: (String?) -> Any, private val items: List<String?>) : Function1<Int, Any> {
    /**
     * Throws if index is outside items; the key function decides uniqueness.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
