package online.selvira.app.ui.screens

/** Maps an item index of the dashboard's lazy list to the content type of the item at that index. */
internal class OwnerDashboardItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {

    /**
     * Items with equal content types may reuse each other's composition, so equal values should
     * mean the same layout.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
