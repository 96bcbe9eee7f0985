/*
 * Renders the list's load-more button and, on click, launches a coroutine that fetches more
 * products through loadProducts with reset set to false. The loading flag shown by the button is
 * raised before the fetch and lowered afterwards, and a thrown error becomes a user message in the
 * shared error state.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** The "load more" item of the product list: a ghost button that loads the next page. */
internal class LoadMoreButton(
    private val scope: CoroutineScope,
    private val hasShop: Boolean,
    private val repo: LansavanRepository,
    private val loadingMoreState: MutableState<Boolean>,
    private val itemsState: MutableState<List<JsonObject>>,
    private val selectedState: MutableState<Set<String>>,
    private val hasMoreState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val pageState: MutableState<Int>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        GhostButton(
            text = Copy.loadMore,
            loading = loadingMoreState.value,
            onClick = remember(scope, hasShop, repo) { ::launchLoadMore },
        )
    }

    private fun launchLoadMore() {
        scope.launch {
            loadingMoreState.value = true
            try {
                loadProducts(
                    hasShop = hasShop,
                    repo = repo,
                    itemsState = itemsState,
                    selectedState = selectedState,
                    hasMoreState = hasMoreState,
                    errorState = errorState,
                    pageState = pageState,
                    reset = false,
                )
            } catch (e: Throwable) {
                errorState.value = userMessage(e)
            } finally {
                // Runs in finally so the button leaves its loading state even when the fetch
                // throws.
                loadingMoreState.value = false
            }
        }
    }
}
