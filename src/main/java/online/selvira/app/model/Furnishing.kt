/*
 * Defines three furnishing levels, each pairing an English display label with a Devanagari one.
 */
package online.selvira.app.model

enum class Furnishing(val label: String, val labelNe: String) {
    Unfurnished("Unfurnished", "बिना फर्निचर"),
    Semi("Semi-furnished", "आधा फर्निसड"),
    Furnished("Furnished", "फूल फर्निसड")
}
