/*
 * Renders a load-more button in a lazy list that fetches the next dealer page, 50 entries, for the
 * current query and merges it into the caller's state. The caller owns every MutableState; the
 * click reads the query and page and writes the list, page, has-more flag and error. The loading
 * flag clears in finally, so it resets after failure too.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun LazyItemScope.DealersLoadMoreItem(
    scope: CoroutineScope,
    repository: LansavanRepository,
    dealerLoadingMore: MutableState<Boolean>,
    dealerQuery: MutableState<String>,
    dealerPage: MutableState<Int>,
    dealers: MutableState<List<JsonObject>>,
    dealerHasMore: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // Loads the next dealer page and appends the entries whose id isn't listed yet
    GhostButton(Copy.loadMore, loading = dealerLoadingMore.value, onClick = {
        scope.launch {
            dealerLoadingMore.value = true
            try {
                val next = repository.dealers(dealerQuery.value, dealerPage.value + 1, 50)
                // Ids that are null don't enter the seen set, so a new item with a null id is
                // always appended.
                val seen = dealers.value.mapNotNull { str(it, "id") }.toSet()
                val addedItems = next.items.filter { str(it, "id") !in seen }
                dealers.value = dealers.value + addedItems
                // The page comes from the response rather than being incremented locally.
                dealerPage.value = next.page
                dealerHasMore.value = next.hasMore
            } catch (err: Throwable) {
                error.value = userMessage(err)
            } finally {
                dealerLoadingMore.value = false
            }
        }
    })
}
