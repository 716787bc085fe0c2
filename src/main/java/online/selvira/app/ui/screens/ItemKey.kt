package online.selvira.app.ui.screens

import online.selvira.app.model.Booking

/**
 * Maps a list index to the key of the booking there; index must be within items.
 */
class ItemKey(
    private val key: (Booking) -> Any,
    private val items: List<Booking>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
