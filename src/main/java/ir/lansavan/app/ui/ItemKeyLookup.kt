/*
 * Maps a list index to the key of the item at that index.
 */
package ir.lansavan.app.ui

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(this@ItemKeyLookup.items[i])
    }
}
