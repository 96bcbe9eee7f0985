/*
 * Returns a lazy-list item lambda that renders InsightPriceCard with the JSON object at the given
 * index of items.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject

fun InsightPriceCardItem(
    items: List<JsonObject>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    InsightPriceCard(items[index])
}
