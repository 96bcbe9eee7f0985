/*
 * Turns an index into the key of the item at that position; out-of-range indexes throw.
 */
package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

internal class ItemKeyAt(
    private val key: (JsonObject) -> Any,
    private val items: List<JsonObject>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
