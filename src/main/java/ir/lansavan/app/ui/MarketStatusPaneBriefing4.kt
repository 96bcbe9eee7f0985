package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

/**
 * Draws one briefing card at a list index; index must be within items.
 */
private class MarketStatusPaneBriefing4(
    private val items: List<JsonObject>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemsHolder: LazyItemScope,
        itemIndex: Int,
    ) {
        val item = items[itemIndex]
        // The first text is the title and the second the subtitle.
        val (title, subtitle) = briefingTexts(item)
        LuxuryCard {
            Text(text = title)
            Text(text = subtitle)
        }
    }
}
