/*
 * Gives every booking the same null content type.
 */
package online.selvira.app.ui.screens

import online.selvira.app.model.Booking

class NoContentType : (Booking) -> Nothing? {
    override fun invoke(item: Booking): Nothing? = null
}
