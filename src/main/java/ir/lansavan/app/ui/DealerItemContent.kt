package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import ir.lansavan.app.Session
import kotlinx.serialization.json.JsonObject

/** One listing card per inventory entry of the dealer. */
private fun LazyListScope.dealerInventoryItems(
    inventory: List<JsonObject>,
    session: Session,
    onOpenListing: (JsonObject) -> Unit,
) {
    // Without a key, entries are tracked by position in the list.
    items(inventory) { item ->
        ListingCard(item, session.apiBase) { onOpenListing(item) }
    }
}
