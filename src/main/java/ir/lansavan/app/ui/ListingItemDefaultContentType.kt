package ir.lansavan.app.ui

/** Default contentType of the listing items: every item has no content type. */
internal object ListingItemDefaultContentType : (Any?) -> Nothing? {
    /**
     * Ignores the item and always returns null.
     */
    override fun invoke(
        item: Any?,
    ): Nothing? {
        return null
    }
}
