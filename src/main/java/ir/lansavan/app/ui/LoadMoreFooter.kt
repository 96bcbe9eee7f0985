/*
 * Draws a load-more button whose click launches a coroutine on the caller's pagerScope. That
 * coroutine raises the loading flag, calls loadInventory with reset = false using the paging,
 * filter, result and error states handed in by the caller, then lowers the flag. Every
 * MutableState is shared with the caller, so loadInventory's writes reach the caller's UI.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * فوتر LazyColumn: دکمه بارگذاری بیشتر در انتهای لیست آگهی‌ها.
 * ثابت‌ها و state صفحه و repo و callbackها از HomeScreen پاس داده می‌شوند.
 */
@Composable
internal fun androidx.compose.foundation.lazy.LazyItemScope.LoadMoreFooter(
    loadMoreLabel: String,
    loadingMore: Boolean,
    pagerScope: kotlinx.coroutines.CoroutineScope,
    repo: LansavanRepository,
    loadingMoreState: MutableState<Boolean>,
    page: MutableState<Int>,
    query: MutableState<String>,
    selectedCityIds: MutableState<Set<String>>,
    conditionFilter: MutableState<String>,
    minPrice: MutableState<String>,
    maxPrice: MutableState<String>,
    storageGbFilter: MutableState<Int>,
    warrantyFilter: MutableState<String>,
    registrationFilter: MutableState<String>,
    sortOption: MutableState<String>,
    selectedModels: MutableState<List<Pair<String, String>>>,
    items: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>
) {
    // The loading look comes from the plain loadingMore value, while the click writes
    // loadingMoreState, so the button shows progress only when the caller passes that state's
    // value back in.
    GhostButton(
        loadMoreLabel,
        loading = loadingMore,
        onClick = {
            pagerScope.launch {
                // The flag is raised before the request starts.
                setLoadingMore(loadingMoreState, true)
                loadInventory(repo = repo, page = page, query = query, selectedCityIds = selectedCityIds, conditionFilter = conditionFilter, minPrice = minPrice, maxPrice = maxPrice, storageGbFilter = storageGbFilter, warrantyFilter = warrantyFilter, registrationFilter = registrationFilter, sortOption = sortOption, selectedModels = selectedModels, items = items, hasMore = hasMore, error = error, reset = false)
                // This runs only after loadInventory returns, so the flag stays up for the whole
                // load.
                setLoadingMore(loadingMoreState, false)
            }
        }
    )
}
