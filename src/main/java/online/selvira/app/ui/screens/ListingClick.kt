/*
 * Binds one listing to onListing as a no-argument action that forwards that listing when invoked.
 */
package online.selvira.app.ui.screens

import online.selvira.app.model.Listing

internal class ListingClick(
    private val listing: Listing,
    private val onListing: (Listing) -> Unit,
) : () -> Unit {
    override fun invoke() = onListing(listing)
}
