/*
 * Draws the load-more button under a dealer's inventory. A tap launches loadInventoryPage with the
 * current shop's id, which updates the shared page, inventory, hasMore and error states.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun DealerLoadMoreItem(
    loadingMore: Boolean,
    scope: CoroutineScope,
    repo: LansavanRepository,
    shop: MutableState<JsonObject?>,
    page: MutableState<Int>,
    inventory: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The spinner follows loadingMore, while the load itself writes loadingMoreState. A null shop
    // or id makes the tap do nothing.
    GhostButton(
        Copy.loadMore,
        loading = loadingMore,
        onClick = {
            shop.value?.str("id")?.let { id ->
                scope.launch { loadInventoryPage(repo, id, loadingMoreState, page, inventory, hasMore, error) }
            }
        },
    )
}
