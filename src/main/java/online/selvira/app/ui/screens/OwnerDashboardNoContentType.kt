package online.selvira.app.ui.screens

/** Content type of every status chip item: none. */
internal object OwnerDashboardNoContentType : (Any?) -> Any? {

    /**
     * Returning null gives every item the same content type, so all chips share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
