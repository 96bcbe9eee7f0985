/*
 * Draws one lazy-list row by passing the JSON item at the given index to VolumeCard; an index
 * outside items throws.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class MarketStatusPaneVolume(
    private val items: List<JsonObject>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemsHolder: LazyItemScope,
        itemIndex: Int,
    ) {
        val item = items[itemIndex]
        VolumeCard(item)
    }
}
