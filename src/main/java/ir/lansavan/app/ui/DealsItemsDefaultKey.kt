package ir.lansavan.app.ui

// Default content type for list items: none.
object DealsItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one null type.
     */
    override fun invoke(it: Any?): Any? = null
}
