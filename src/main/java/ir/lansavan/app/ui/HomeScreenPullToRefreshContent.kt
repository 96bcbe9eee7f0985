/*
 * Draws the home screen's listing feed: a filter bar with city and sort chips, a search bar and a
 * filter button, an optional warning for unverified shops, an error line, and then a spinner, an
 * empty state or a lazy list of listing cards. All screen state arrives as MutableState values
 * held by the caller, which this code reads during composition and writes back when chips are
 * tapped or pages arrive. Only the load-more button fetches data here: it requests the next page
 * through the repository, filters the rows by the user's preferences, appends them without
 * duplicates, and then advances the page counter and the hasMore flag.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.str
import ir.lansavan.app.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * Tapping the city chip or the filter button only sets cityOpen or filterOpen to true, and tapping
 * a sort option only sets sort. Reacting to those changes is left to whatever reads the same
 * states.
 */
@Composable
internal fun BoxScope.HomeScreenPullToRefreshContent(
    repo: LansavanRepository,
    session: Session,
    onOpenListing: (JsonObject) -> Unit,
    scope: CoroutineScope,
    cityLabel: String,
    selectedCityIds: MutableState<Set<String>>,
    cityOpen: MutableState<Boolean>,
    sort: MutableState<String>,
    filterActive: Boolean,
    query: MutableState<String>,
    filterOpen: MutableState<Boolean>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
    items: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    page: MutableState<Int>,
    condition: MutableState<String>,
    minPrice: MutableState<String>,
    maxPrice: MutableState<String>,
    storageGb: MutableState<Int>,
    warranty: MutableState<String>,
    registration: MutableState<String>,
    selectedModels: MutableState<List<Pair<String, String>>>
) {
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // ── Filters: compact city + compact sort + flex-1 search + shrink filter ──
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    CompactSelectChip(Copy.Home.city, cityLabel, Modifier.fillMaxWidth(), selectedCityIds.value.isNotEmpty()) { cityOpen.value = true }
                }
                Box(Modifier.weight(1f)) {
                    // The chip shows the nearest label only when sort is exactly "distance", so
                    // any other value shows as newest. Choosing index 0 stores "newest", and any
                    // other index stores "distance".
                    CompactComboChip(
                        Copy.Home.sortPriority,
                        if (sort.value == "distance") Copy.Home.sortNearest else Copy.Home.sortNewest,
                        listOf(Copy.Home.sortNewest, Copy.Home.sortNearest),
                        Modifier.fillMaxWidth()
                    ) { i ->
                        sort.value = if (i == 0) "newest" else "distance"
                    }
                }
            }
            // Search listings: flex-1 (fills remaining; sibling filter is shrink-0).
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The placeholder text follows repo.lastCapabilities.enableAiSearch as it stands
                // when this composes.
                CompactSearchBar(query.value, { query.value = it }, if (repo.lastCapabilities.enableAiSearch) Copy.searchAi else Copy.search, Modifier.weight(1f))
                FilterChipButton(Copy.Home.filter, filterActive, true) { filterOpen.value = true }
            }
        }
        // The warning needs all three conditions: the capability flag is on, the session has at
        // least one shop, and that shop is not verified. A blank server message falls back to
        // Copy.policyUnverified.
        if (repo.lastCapabilities.unverifiedWarningEnabled && session.shopCount > 0 && !session.shopVerified) {
            Text(
                repo.lastCapabilities.unverifiedWarningMessage.ifBlank { Copy.policyUnverified },
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
                    .clip(RoundedCornerShape(18.dp)).background(LansavanColors.surface).border(1.dp, LansavanColors.danger.copy(alpha = 0.4f), RoundedCornerShape(18.dp))
                    .padding(horizontal = 16.dp, vertical = 14.dp), color = LansavanColors.fg, fontSize = 15.sp, textAlign = TextAlign.Center
            )
        }
        ErrorText(error.value)

        // The spinner replaces the list only while nothing is shown yet. If items already exist, a
        // reload keeps the old rows visible instead.
        if (loading.value && items.value.isEmpty()) {
            LoadingBox()
        } else if (items.value.isEmpty()) {
            EmptyState(Copy.noResults)
        } else {
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp), contentPadding = tabBarListPadding()) {
                // Each row is keyed by its "id" string, or by its whole JSON text when there is no
                // id. The de-duplication on load-more uses the same rule.
                items(items.value, key = { it.str("id") ?: it.toString() }) { listing ->
                    ListingCard(listing, session.apiBase) { onOpenListing(listing) }
                }
                // The load-more button is the final list item, and it is shown only while hasMore
                // stays true.
                if (hasMore.value) {
                    item {
                        GhostButton(Copy.loadMore, loading = loadingMore.value) {
                            // While a page is still loading, further taps return here and start no
                            // second request.
                            if (loadingMore.value) return@GhostButton
                            scope.launch {
                                loadingMore.value = true
                                // The page counter is committed only after a successful fetch, so
                                // a failed request asks for the same page again. For example, with
                                // page 1 the request is for page 2, and after a failure the next
                                // tap requests page 2 again.
                                val nextPage = page.value + 1
                                // Any earlier error is cleared before the request, so a stale
                                // message does not stay next to fresh results.
                                error.value = ""
                                // The filter is rebuilt from the current query, city, condition,
                                // price, storage, warranty, registration, sort and model states,
                                // and each page asks for 30 rows.
                                runCatching { repo.searchInventory(inventoryFilter(query, selectedCityIds, condition, minPrice, maxPrice, storageGb, warranty, registration, sort, selectedModels), nextPage, 30) }
                                    // mapCatching, so a failed preferences read takes the failure path below too.
                                    .mapCatching {
                                        val prefs = repo.preferences()
                                        // Preferences are read again for every page, and rows are
                                        // de-duplicated against the list by the same key rule as
                                        // its keys, so rows that shifted into this page stay single.
                                        val filtered = it.items.filter { listing -> modelAllowed(listing, prefs) }
                                        items.value = (items.value + filtered).distinctBy { listing -> listing.str("id") ?: listing.toString() }
                                        // The page number advances even when the preference filter
                                        // drops every row, because the server did return that
                                        // page.
                                        page.value = nextPage
                                        // Paging stops on an empty page even if totalPages says
                                        // otherwise. For example, nextPage 2 with totalPages 3
                                        // keeps the button, while totalPages 2 removes it.
                                        hasMore.value = it.items.isNotEmpty() && nextPage < it.totalPages
                                        // The busy flag is cleared after every page, so the button
                                        // can fetch again.
                                        loadingMore.value = false
                                    }
                                    .onFailure { error.value = it.userMessage(); loadingMore.value = false }
                            }
                        }
                    }
                }
            }
        }
    }
}
