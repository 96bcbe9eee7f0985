/*
 * Fetches the next inventory page of 80 and appends only entries whose id is not already listed.
 * It then stores the returned page and hasMore. Any failure becomes a user message in error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal suspend fun loadInventoryPage(
    repo: LansavanRepository,
    shopId: String,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    inventory: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    loadingMore.value = true
    try {
        val next = repo.dealerInventory(shopId, page = page.value + 1, pageSize = 80)
        // An entry without an id is always appended, since null is never in seen.
        val seen = inventory.value.mapNotNull { it.str("id") }.toSet()
        inventory.value = inventory.value + next.items.filter { it.str("id") !in seen }
        page.value = next.page
        hasMore.value = next.hasMore
    } catch (e: Throwable) {
        error.value = e.userMessage()
    } finally {
        loadingMore.value = false
    }
}
