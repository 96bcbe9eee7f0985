/*
 * Shows the user's deals in a lazy list, with a pill that switches between live and finished
 * deals. Pages of 50 come from the repository's transactions call and are filtered again by status
 * on the device. DealsScreen keeps its state in remembered holders and passes the holders
 * themselves to loadDeals and to the load-more item, so each load writes straight into the screen.
 * DealCard draws one row, using dealStatusLabel for the wording and statusColor for the colour.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.formatToman
import ir.lansavan.app.isHistoryDealStatus
import ir.lansavan.app.isLiveDealStatus
import ir.lansavan.app.listingImage
import ir.lansavan.app.listingTitle
import ir.lansavan.app.long
import ir.lansavan.app.obj
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.statusFa
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

/** The Deals tab: the user's live or finished deals, a page at a time; a card opens its deal sheet. */
@Composable
fun DealsScreen(repository: LansavanRepository, reloadKey: Int, onOpenDeal: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // loading starts true, so the first frame shows the spinner rather than the empty state.
    val loading = remember { mutableStateOf(true) }
    // loadingMore belongs to the load-more item only; the screen-wide spinner stays off during a
    // next-page load.
    val loadingMore = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val page = remember { mutableStateOf(1) }
    val pill = remember { mutableStateOf("live") }
    val items = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    val hasMore = remember { mutableStateOf(false) }
    // The effect is keyed on the pill and reloadKey. A pill switch or a shell reload cancels the
    // running effect and loads page 1 again with the spinner.
    LaunchedEffect(pill.value, reloadKey) { loadDeals(repository, loading, error, page, pill, items, hasMore, true, true) }
    val live = pill.value == "live"
    val rows = items.value
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 120.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            // Index 0 selects live and any other index selects history. Setting the pill restarts
            // the LaunchedEffect above.
            PillRow(listOf(Copy.Deals.live to live, Copy.Deals.history to !live), { pill.value = if (it == 0) "live" else "history" })
            MutedText(if (live) Copy.Deals.hintLive else Copy.Deals.hintHistory)
            ErrorText(error.value)
        }
        if (loading.value) {
            item { LoadingBox() }
        } else if (rows.isEmpty()) {
            // With an error and no rows, nothing is added here, so only the header's error text
            // shows.
            if (error.value == null) item { EmptyState(if (live) Copy.Deals.emptyLive else Copy.Deals.emptyHistory) }
        } else {
            val content = DealItemContent(rows, repository, onOpenDeal)
            items(
                rows.size,
                key = DealsItemKey({ str(it, "id") ?: rows.indexOf(it) }, rows),
                contentType = DealsItemContentType(DealsItemDefaultContentType, rows),
            ) { content(this, it) }
            // The load-more item is added only while the last successful page reported more.
            if (hasMore.value) {
                // The load-more item gets the same holders, so its page is appended to items and
                // advances page.
                val more = DealsLoadMoreItem(scope, repository, loadingMore, loading, error, page, pill, items, hasMore)
                item { more(this) }
            }
        }
    }
}

/**
 * Loads a page of deals for the pill ("live" or "history"): page 1 when [reset], else the page after
 * [page]; [showLoading] drives the screen-wide [loading] flag.
 */
internal suspend fun loadDeals(
    repo: LansavanRepository,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableState<Int>,
    pill: MutableState<String>,
    items: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    reset: Boolean,
    showLoading: Boolean,
) {
    val live = pill.value == "live"
    // Example: reset requests page 1; otherwise, with page.value at 3, the request is for page 4.
    val next = if (reset) 1 else page.value + 1
    if (showLoading) loading.value = true
    // The old message is cleared before the fetch, so a retry does not show a stale error.
    error.value = null
    try {
        val result = repo.transactions(active = live, page = next, pageSize = 50)
        // Rows are filtered again by status, so a page can add fewer than 50 rows, or none, while
        // hasMore is still true.
        val rows = result.items.filter { if (live) isLiveDealStatus(str(it, "status")) else isHistoryDealStatus(str(it, "status")) }
        items.value = if (reset) rows else items.value + rows
        // page advances only after a successful fetch, so a failed load-more retries the same
        // page.
        page.value = next
        hasMore.value = result.hasMore
    } catch (e: Exception) {
        // On failure, items, page and hasMore keep their previous values and only the message
        // changes.
        error.value = e.userMessage()
    } finally {
        // finally clears the spinner on success and on failure alike.
        if (showLoading) loading.value = false
    }
}

/** One deal: the item's image and title, the status for the user's role, and the price. */
@Composable
fun DealCard(row: JsonObject, base: String, onClick: () -> Unit) {
    // The nested item can be absent; then the image has no model and the title falls back to the
    // Deals tab name.
    val item = obj(row, "item")
    val status = str(row, "status").orEmpty()
    LuxuryCard(onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(
                model = item?.let { resolveUrl(base, listingImage(it)) },
                contentDescription = null,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(12.dp)).background(LansavanColors.surface2),
                contentScale = ContentScale.Crop,
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(item?.let { listingTitle(it) } ?: Copy.Tabs.deals, color = LansavanColors.fg, fontSize = 15.sp)
                // The label depends on status and role together, while the colour depends on
                // status alone.
                Text(dealStatusLabel(status, str(row, "role").orEmpty()), color = statusColor(status), fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // totalPrice is shown when present, otherwise unitPrice.
            LtrText(formatToman(long(row, "totalPrice") ?: long(row, "unitPrice")), color = LansavanColors.fg, fontSize = 14.sp)
        }
    }
}

/** A deal's status in words; a pending deal waits on the seller, so it reads differently per role. */
fun dealStatusLabel(status: String, role: String): String = when (status) {
    "pending" -> if (role == "buyer") Copy.Deals.waitingSeller else Copy.Deals.waitingYou
    "negotiating" -> Copy.Deals.negotiating
    "accepted" -> Copy.Deals.inProgress
    "completed" -> Copy.Deals.done
    "cancelled" -> Copy.Deals.cancelled
    else -> statusFa(status)
}

/**
 * Completed uses the live colour, cancelled and disputed use danger, and every other status,
 * unknown ones included, uses accent.
 */
fun statusColor(status: String): Color = when (status) {
    "completed" -> LansavanColors.live
    "cancelled", "disputed" -> LansavanColors.danger
    else -> LansavanColors.accent
}
