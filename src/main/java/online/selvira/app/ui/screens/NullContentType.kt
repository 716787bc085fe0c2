package online.selvira.app.ui.screens

/**
 * Gives every item a null content type, so all items are treated as one type.
 */
object NullContentType : Function1<String?, Nothing?> {
    override fun invoke(input: String?): Nothing? = null
}
