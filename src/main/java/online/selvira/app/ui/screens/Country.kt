/*
 * Value type pairing a country's name with its flag and dial code.
 */
package online.selvira.app.ui.screens

internal data class Country(val name: String, val flag: String, val dial: String)
