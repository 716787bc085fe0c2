/*
 * Turns a list and a key function into an index-to-key function.
 */
package online.selvira.app.ui.screens

internal class ItemKeyLookup<T>(
    private val keyOf: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
