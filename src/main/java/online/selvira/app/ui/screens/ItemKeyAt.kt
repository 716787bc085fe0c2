/*
 * Turns a position into its item's non-null key by applying key to items[index].
 */
package online.selvira.app.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
