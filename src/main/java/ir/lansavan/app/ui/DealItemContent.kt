/*
 * Draws the deal card for one lazy-list position. It takes the JSON row at the index, passes the
 * repository's apiBase to DealCard, and on click hands the row's "id" to onOpenDeal.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str

import kotlinx.serialization.json.JsonObject

class DealItemContent(
    private val items: List<JsonObject>,
    private val repo: LansavanRepository,
    private val onOpenDeal: (String) -> Unit,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val row = items[index]
        // When str gives null for "id", the click does nothing.
        DealCard(
            row = row,
            base = repo.apiBase(),
            onClick = { str(row, "id")?.let { id -> onOpenDeal(id) } },
        )
    }
}
