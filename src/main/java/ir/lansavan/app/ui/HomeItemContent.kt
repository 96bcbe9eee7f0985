package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

import ir.lansavan.app.Session

import kotlinx.serialization.json.JsonObject

/**
 * محتوای آیتم listing با callback برای باز کردن صفحه آگهی.
 */
internal fun LazyListScope.HomeItemContent(
    items: List<JsonObject>,
    session: Session,
    onOpenListing: (JsonObject) -> Unit,
) {
    // No key is given, so cards are tracked by position. Each click passes that card's own
    // JsonObject.
    items(items) { json ->
        ListingCard(json, session.apiBase, onClick = { onOpenListing(json) })
    }
}
