package online.selvira.app.ui.screens

/**
 * Default content type for chat thread items: returns null for every item.
 */
val ChatThreadNullKey: (Any) -> Any? = { null }
