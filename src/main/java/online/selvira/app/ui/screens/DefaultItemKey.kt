package online.selvira.app.ui.screens

/**
 * Returning null gives each item no explicit key, so the lazy list keys items by position.
 */
internal val DefaultItemKey: (Any?) -> Any? = { null }
