package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/** Maps the index of a dealer item to the content type of the dealer at that index. */
internal class DealerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<JsonObject>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? {
        // Same bounds rule as the key lookup: an out-of-range index throws.
        return contentType(items[index])
    }
}
