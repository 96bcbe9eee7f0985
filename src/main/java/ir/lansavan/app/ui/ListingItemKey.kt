package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/** Maps the index of a listing item to the key of the listing at that index. */
internal class ListingItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // The index must lie within items, or List.get throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
