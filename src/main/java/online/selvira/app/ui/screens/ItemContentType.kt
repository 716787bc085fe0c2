package online.selvira.app.ui.screens

import online.selvira.app.model.Booking

/**
 * Maps a list index to the content type of the booking there; index must be within items.
 */
class ItemContentType(
    private val contentType: (Booking) -> Any?,
    private val items: List<Booking>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
