/*
 * Billing periods with English and Nepali labels; each suffix opens with a space so it joins
 * directly after an amount.
 */
package online.selvira.app.model

enum class PricePeriod(
    val label: String,
    val labelNe: String,
    val suffix: String
) {
    Day("Per day", "प्रति दिन", " /day"),
    Week("Per week", "प्रति हप्ता", " /week"),
    Month("Per month", "प्रति महिना", " /month"),
    Year("Per year", "प्रति वर्ष", " /year")
}
