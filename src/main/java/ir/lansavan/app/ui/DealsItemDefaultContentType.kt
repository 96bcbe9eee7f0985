package ir.lansavan.app.ui

// Default content type for list items: none.
object DealsItemDefaultContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item shares one null type.
     */
    override fun invoke(item: Any?): Any? = null
}
