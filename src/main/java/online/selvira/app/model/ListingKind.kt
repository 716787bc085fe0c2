/*
 * Rent-or-sale choice, each with a display label; Sale shows as "Buy".
 */
package online.selvira.app.model

enum class ListingKind(val label: String) {
    Rent("Rent"),
    Sale("Buy"),
}
