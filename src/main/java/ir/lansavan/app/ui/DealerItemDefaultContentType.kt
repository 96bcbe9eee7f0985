package ir.lansavan.app.ui

/** Default contentType of the dealer items: every item has no content type. */
internal object DealerItemDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(
        item: Any?,
    ): Nothing? {
        // Ignores the item and always returns null.
        return null
    }
}
