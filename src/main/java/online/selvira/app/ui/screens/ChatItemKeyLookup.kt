/*
 * Returns the key of the item at an index; bad indexes throw.
 */
package online.selvira.app.ui.screens

internal class ChatItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
