package online.selvira.app.ui.screens

/**
 * [LazyListScope.items] key for the chat thread LazyColumn: maps an index to
 * the key of the item at that index.
 */
class ChatThreadItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Keys must stay unique and stable across recompositions, or the list loses item state and
     * scroll position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
