/*
 * Whether a price is fixed or open to negotiation.
 */
package online.selvira.app.model

enum class PriceType { Fixed, Negotiable }
