package online.selvira.app.ui.screens

/**
 * Content-type provider that puts every item in the same null type.
 */
private object NullContentType : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? = null
}
