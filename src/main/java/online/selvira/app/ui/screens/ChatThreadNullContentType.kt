package online.selvira.app.ui.screens

/**
 * Returns null for every row, so all rows of the chat thread share one content type.
 */
internal val ChatThreadNullContentType: (Any?) -> Any? = { null }
