/*
 * Sealed set of screens; Detail and Business data classes carry an id, so they compare by value.
 */
package online.selvira.app.ui

sealed interface AppScreen {
    data object Main : AppScreen
    data object History : AppScreen
    data class Detail(val listingId: String) : AppScreen
    data class Business(val ownerId: String) : AppScreen
    data object Notifications : AppScreen
    data object CreateListing : AppScreen
}
