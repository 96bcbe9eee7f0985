/*
 * Shows a load-more GhostButton as a lazy-list item. A click launches a coroutine in the given
 * scope that raises loadingMore, calls loadDeals with the shared loading, error, page, pill, items
 * and hasMore states, then lowers loadingMore. The button's loading flag reads loadingMore, so it
 * follows the request.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class DealsLoadMoreItem(
    private val scope: CoroutineScope,
    private val repo: LansavanRepository,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val page: MutableState<Int>,
    private val pill: MutableState<String>,
    private val items: MutableState<List<JsonObject>>,
    private val hasMore: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        GhostButton(
            Copy.loadMore,
            loading = loadingMore.value,
            onClick = {
                scope.launch {
                    // This is set before the suspending call, so the button shows loading for the
                    // whole request.
                    loadingMore.value = true
                    loadDeals(repo, loading, error, page, pill, items, hasMore, false, false)
                    loadingMore.value = false
                }
            },
        )
    }
}
