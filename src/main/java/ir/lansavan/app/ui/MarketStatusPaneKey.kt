/*
 * Turns a list index into a key by applying key to the JSON item at that index.
 */
package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

private class MarketStatusPaneKey(
    private val items: List<JsonObject>,
    private val key: (Any) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
