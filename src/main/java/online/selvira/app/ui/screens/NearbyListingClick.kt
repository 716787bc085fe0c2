/*
 * Builds a no-argument click handler that passes the given listing to onListing.
 */
package online.selvira.app.ui.screens

import online.selvira.app.model.Listing

internal fun nearbyListingClick(
    nearby: Listing,
    onListing: (Listing) -> Unit,
): () -> Unit = { onListing(nearby) }
