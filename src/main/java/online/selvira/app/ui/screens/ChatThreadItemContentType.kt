package online.selvira.app.ui.screens

/**
 * [LazyListScope.items] content type for the chat thread LazyColumn: maps an
 * index to the content type of the item at that index.
 */
class ChatThreadItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * A null content type lets every row share one reuse pool.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
