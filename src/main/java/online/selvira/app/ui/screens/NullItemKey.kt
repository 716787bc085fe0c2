package online.selvira.app.ui.screens

/**
 * Maps every input to null, whatever its type.
 */
internal object NullItemKey : (Any) -> Void? {
    override fun invoke(p1: Any): Void? = null
}
