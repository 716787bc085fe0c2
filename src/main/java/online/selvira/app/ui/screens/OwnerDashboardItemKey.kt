package online.selvira.app.ui.screens

/** Maps an item index of the dashboard's lazy list to the key of the item at that index. */
internal class OwnerDashboardItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {

    /**
     * Keys must be unique across the list; a duplicate key makes the lazy list throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
