package online.selvira.app.ui.screens

/**
 * Returns null for every chat, so all rows of the chat list share one content type.
 */
internal val ChatListNullContentType: (Any?) -> Any? = { _ -> null }
