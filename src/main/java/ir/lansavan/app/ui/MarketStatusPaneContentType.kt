/*
 * Turns a list index into a content type by applying contentType to the JSON item at that index.
 */
package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

private class MarketStatusPaneContentType(
    private val items: List<JsonObject>,
    private val contentType: (Any?) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
