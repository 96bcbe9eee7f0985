/*
 * Draws one lazy-list row: the index selects a JSON item, and the title and subtitle that
 * briefingTexts takes from it fill a LuxuryCard.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class MarketStatusPaneBriefing(
    private val items: List<JsonObject>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemsHolder: LazyItemScope,
        itemIndex: Int,
    ) {
        // An index outside items throws, so the list's item count must match items.size.
        val item = items[itemIndex]
        val (title, subtitle) = briefingTexts(item)
        LuxuryCard(content = LuxuryCardTitleBodyContent(title, subtitle))
    }
}
