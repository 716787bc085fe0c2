package online.selvira.app.ui.screens

/**
 * Maps a list index to the key of the item there (a booking, or a string row); index must be
 * within items, and the key function decides uniqueness.
 */
class ItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
