/*
 * Maps a list index to a content type by applying the given function to the item there.
 */
package ir.lansavan.app.ui

class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
