/*
 * Opens a dealer by slug with its name or a default title; rows without a slug do nothing.
 */
package ir.lansavan.app.ui

import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

internal fun openDealer(row: JsonObject, onOpenDealer: (String, String) -> Unit) {
    val slug = row.str("slug") ?: return
    onOpenDealer(slug, row.str("name") ?: Copy.Intel.shopTitle)
}
