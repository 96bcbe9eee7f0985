/*
 * Sends a bulk "activate" inventory request for the selected product ids, then reloads the product
 * list from its first page. It shares its state with the caller through Compose MutableState
 * objects. bulkBusy stays true for the whole run and is cleared in finally.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal class BulkActivateAction(
  private val repo: LansavanRepository,
  private val selectedIds: List<String>,
  private val bulkBusy: MutableState<Boolean>,
  private val error: MutableState<String?>,
  private val selected: MutableState<Set<String>>,
  private val hasShop: Boolean,
  private val items: MutableState<List<JsonObject>>,
  private val hasMore: MutableState<Boolean>,
  private val page: MutableState<Int>,
) {
  suspend fun execute() {
    bulkBusy.value = true
    error.value = null
    try {
      repo.bulkInventory("activate", selectedIds)
      // The selection is cleared only after the server call succeeds, so if bulkInventory throws,
      // the chosen ids stay selected and the user can retry.
      selected.value = emptySet()
      loadProducts(hasShop, repo, items, selected, hasMore, error, page, reset = true)
    } catch (e: Throwable) {
      error.value = userMessage(e)
    } finally {
      bulkBusy.value = false
    }
  }
}
