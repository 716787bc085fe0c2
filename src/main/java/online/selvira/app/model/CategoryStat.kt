/*
 * Pairs a PropertyType with a count, which defaults to zero.
 */
package online.selvira.app.model

data class CategoryStat(val type: PropertyType, val count: Int = 0)
