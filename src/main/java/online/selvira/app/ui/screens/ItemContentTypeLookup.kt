/*
 * Turns a list and a per-item type function into an index-to-content-type function.
 */
package online.selvira.app.ui.screens

internal class ItemContentTypeLookup<T>(
    private val typeOf: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeOf(items[index])
}
