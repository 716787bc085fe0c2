package online.selvira.app.ui.screens

/**
 * Returns null for every item, which leaves the list with no item key.
 */
internal val ChatItemDefaultKey: (Any?) -> Any? = { _ -> null }
