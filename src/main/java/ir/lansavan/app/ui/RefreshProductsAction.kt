/*
 * Reloads the product list from its first page and keeps the refreshing flag raised while the load
 * runs. Unlike the bulk actions, it does not clear error before loading.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal class RefreshProductsAction(
  private val refreshing: MutableState<Boolean>,
  private val hasShop: Boolean,
  private val repo: LansavanRepository,
  private val items: MutableState<List<JsonObject>>,
  private val selected: MutableState<Set<String>>,
  private val hasMore: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val page: MutableState<Int>,
) {
  suspend fun execute() {
    refreshing.value = true
    try {
      loadProducts(hasShop, repo, items, selected, hasMore, error, page, reset = true)
    } catch (e: Throwable) {
      error.value = userMessage(e)
    }
    // This line runs after both success and any caught Throwable, so refreshing returns to false
    // either way.
    refreshing.value = false
  }
}
