package online.selvira.app.ui.screens

/**
 * Gives every item a null content type, so all items are treated as one type. It takes any input,
 * so it serves both as a per-item type (a string row) and as a per-index provider.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(input: Any?): Nothing? = null
}
