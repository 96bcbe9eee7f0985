/*
 * Shows the seller's own inventory as a paged list of selectable cards, with bulk publish, pause
 * and delete, plus per-card edit, delete and inventory verify, pull-to-refresh and load-more.
 * MyProductsScreen keeps all of its state in remembered MutableState holders. It passes the
 * holders themselves, not their values, to loadProducts, deleteProductsJob and the action objects,
 * so work running in coroutines can write results back and trigger recomposition. loadProducts
 * fills items, page, hasMore and the selection, either fresh from page 1 or by appending the next
 * page. A 30-second clock tick recomposes the cards so their verify cooldowns count down.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.conditionFa
import ir.lansavan.app.formatCooldownClock
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatToman
import ir.lansavan.app.int
import ir.lansavan.app.inventoryStatusFa
import ir.lansavan.app.listingImage
import ir.lansavan.app.listingPrice
import ir.lansavan.app.listingTitle
import ir.lansavan.app.obj
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import ir.lansavan.app.variantLabel
import ir.lansavan.app.verifyCooldownRemainingMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * reloadKey keys the initial load together with hasShop, so a caller can force a fresh first-page
 * load by passing a different value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyProductsScreen(
    repo: LansavanRepository,
    session: Session,
    onClose: () -> Unit,
    onEdit: (JsonObject) -> Unit,
    reloadKey: Int = 0,
) {
    // Each holder is created once and used in two ways: read here through a delegated var, and
    // handed as the holder to helpers that update it from coroutines.
    val scope = rememberCoroutineScope()
    val itemsState = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var items by itemsState
    // Starts at 1; loadProducts overwrites it with the page number the server returns.
    val pageState = remember { mutableStateOf(1) }
    val hasMoreState = remember { mutableStateOf(false) }
    var hasMore by hasMoreState
    val loadingMoreState = remember { mutableStateOf(false) }
    // True only while the keyed load below runs; the spinner needs it and an empty list together.
    var loading by remember { mutableStateOf(true) }
    val refreshingState = remember { mutableStateOf(false) }
    var refreshing by refreshingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // A non-null list means the confirm dialog is open for those ids; null means no dialog.
    val pendingDeleteState = remember { mutableStateOf<List<String>?>(null) }
    var pendingDelete by pendingDeleteState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Holds the id of the one product whose verify is in flight, or null.
    val verifyingIdState = remember { mutableStateOf<String?>(null) }
    var verifyingId by verifyingIdState
    // Ids can come from any loaded page, because items accumulates across load-more calls.
    val selectedState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selected by selectedState
    // Bumps every 30s so verify cooldowns are re-evaluated.
    var clock by remember { mutableStateOf(0) }
    val pullState = rememberPullToRefreshState()
    // Without a shop, loadProducts clears the list and makes no request.
    val hasShop = session.shopCount > 0

    suspend fun load(reset: Boolean) = loadProducts(hasShop, repo, itemsState, selectedState, hasMoreState, errorState, pageState, reset)

    // Restarts when hasShop or reloadKey changes, cancelling a load still running. loadProducts
    // does not catch, so failures become a message here. loading is reset after either outcome.
    LaunchedEffect(hasShop, reloadKey) {
        loading = true
        try { load(reset = true) } catch (t: Throwable) { error = userMessage(t) }
        loading = false
    }
    // Runs while the screen stays in composition and is cancelled with it; only the tick matters,
    // not the value.
    LaunchedEffect(Unit) {
        while (true) { delay(30_000); clock++ }
    }

    // A snapshot taken at this composition; the bulk actions and the delete dialog receive this
    // list, not later changes to the selection.
    val selectedList = selected.toList()
    // Covers every loaded item, not only the last fetched page; items without an id are skipped.
    val pageIds = items.mapNotNull { str(it, "id") }
    // False when nothing with an id is loaded, so an empty list never counts as fully selected.
    val allPageSelected = pageIds.isNotEmpty() && pageIds.all { it in selected }

    Column(modifier = Modifier.fillMaxSize()) {
        OverlayHeader(Copy.MyProducts.title, onClose)
        ErrorText(error)

        // The bulk action bar appears only while at least one id is selected.
        if (selected.isNotEmpty()) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .fillMaxWidth()
                    .border(1.dp, LansavanColors.accent.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
                    .background(LansavanColors.accent.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The copy holds a %s placeholder that takes the formatted count, for example 3
                // selected items fill in 3.
                Text(
                    Copy.MyProducts.selected.replace("%s", formatCount(selected.size)),
                    color = LansavanColors.muted,
                    fontSize = 13.sp,
                )
                // Publish and pause share busyState, so while either one runs, all three buttons
                // are disabled, and publish and pause both show loading.
                GoldButton(
                    text = Copy.MyProducts.publish,
                    enabled = !busy,
                    loading = busy,
                    onClick = {
                        scope.launch { BulkActivateAction(repo, selectedList, busyState, errorState, selectedState, hasShop, itemsState, hasMoreState, pageState).execute() }
                    },
                )
                GhostButton(
                    text = Copy.MyProducts.pause,
                    enabled = !busy,
                    loading = busy,
                    onClick = {
                        scope.launch { BulkPauseAction(repo, selectedList, busyState, errorState, selectedState, hasShop, itemsState, hasMoreState, pageState).execute() }
                    },
                )
                // Delete does not run right away: it opens the confirm dialog for the current
                // selection snapshot.
                GhostButton(
                    text = Copy.MyProducts.delete,
                    danger = true,
                    enabled = !busy,
                    onClick = { pendingDelete = selectedList },
                )
            }
        }

        // refreshingState drives the indicator and is handed to the refresh action, which owns it
        // while running.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch { RefreshProductsAction(refreshingState, hasShop, repo, itemsState, selectedState, hasMoreState, errorState, pageState).execute() }
            },
            modifier = Modifier.weight(1f).fillMaxSize(),
            state = pullState,
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner shows only when nothing is on screen yet; a reload over existing
                // items shows no spinner.
                if (loading && items.isEmpty()) {
                    item {
                        CircularProgressIndicator(color = LansavanColors.accent)
                    }
                }
                // The select-all row appears only when at least one loaded item has an id.
                if (pageIds.isNotEmpty()) {
                    item { SelectAllRow(allPageSelected, pageIds, selectedState)(this) }
                }
                items(items) { product ->
                    val id = str(product, "id")
                    // A product without an id is never shown as selected or verifying, and its
                    // callbacks receive an empty id.
                    OwnProductCard(
                        product = product,
                        baseUrl = session.apiBase,
                        clock = clock,
                        selected = id != null && id in selected,
                        verifying = id != null && verifyingId == id,
                        onToggle = ToggleProductSelection(id.orEmpty(), selectedState),
                        onEdit = EditProductAction(onEdit, product),
                        onDelete = DeleteProductAction(id.orEmpty(), pendingDeleteState),
                        // Only one verify is tracked at a time, and only the card whose id matches
                        // shows its loading state; after it the list reloads for the new cooldown.
                        onVerify = VerifyInventoryClick(id.orEmpty(), scope, repo, verifyingIdState, errorState, hasShop, itemsState, selectedState, hasMoreState, pageState),
                    )
                }
                // Load more is offered only when the last response reported more pages.
                if (hasMore) {
                    item { LoadMoreButton(scope, hasShop, repo, loadingMoreState, itemsState, selectedState, hasMoreState, errorState, pageState)(this) }
                }
            }
        }
    }

    pendingDelete?.let { ids ->
        val body = if (ids.size > 1) {
            Copy.MyProducts.deleteConfirmMany.replace("%s", formatCount(ids.size))
        } else {
            Copy.MyProducts.deleteConfirm
        }
        // Outside taps and back are ignored while deleting, so the dialog cannot close mid-job.
        AlertDialog(
            onDismissRequest = { if (!deleting) pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = { scope.launch(block = deleteProductsJob(ids, repo, deletingState, pendingDeleteState, selectedState, hasShop, itemsState, hasMoreState, errorState, pageState)) },
                    enabled = !deleting,
                ) {
                    Text(Copy.MyProducts.delete, color = LansavanColors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, enabled = !deleting) {
                    Text(Copy.cancel)
                }
            },
            title = { Text(Copy.MyProducts.delete) },
            text = { Text(body) },
        )
    }
}

// clock is only read to recompose the card, so the verify cooldown is recomputed.
@Composable
private fun OwnProductCard(
    product: JsonObject,
    baseUrl: String,
    clock: Int,
    selected: Boolean,
    verifying: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onVerify: () -> Unit,
) {
    // resolveUrl combines the session's API base with the listing's image path.
    val image = resolveUrl(baseUrl, listingImage(product))
    val variant = obj(product, "variant")
    // Falls back to the total quantity when the available one is missing; if both are missing, the
    // quantity line is hidden.
    val quantity = int(product, "quantityAvailable") ?: int(product, "quantityTotal")
    // The remaining cooldown in milliseconds, computed from freshness.lastVerifiedAt; a missing
    // freshness object passes null.
    val cooldown = verifyCooldownRemainingMs(obj(product, "freshness")?.let { str(it, "lastVerifiedAt") })

    // Selected cards get an accent border; others keep the card's own outline.
    LuxuryCard(
        modifier = if (selected) {
            Modifier.border(1.dp, LansavanColors.accent, RoundedCornerShape(12.dp))
        } else {
            Modifier
        },
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Checkbox(
                checked = selected,
                onCheckedChange = { onToggle() },
                colors = CheckboxDefaults.colors(checkedColor = LansavanColors.accent),
            )
            ProductThumb(image = image, title = listingTitle(product))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    listingTitle(product),
                    color = LansavanColors.fg,
                    fontSize = 15.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // listOfNotNull drops missing parts, so the line joins only the variant, condition
                // and status that are present.
                Text(
                    listOfNotNull(
                        variant?.let { variantLabel(it) },
                        conditionFa(str(product, "condition")),
                        inventoryStatusFa(str(product, "status")),
                    ).joinToString(" · "),
                    color = LansavanColors.muted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(6.dp))
                LtrText(formatToman(listingPrice(product)), LansavanColors.accent, 15.sp, maxLines = 1)
                quantity?.let {
                    LtrText(
                        "${Copy.Home.available} ${formatCount(it)}",
                        LansavanColors.muted,
                        12.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Verify takes the full width; edit and delete share the row below.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // While the cooldown is above zero, the button shows the countdown and stays disabled;
            // it is also disabled while this card's verify runs.
            ToneButton(
                text = if (cooldown > 0) formatCooldownClock(cooldown) else Copy.MyProducts.verify,
                color = LansavanColors.live,
                enabled = cooldown <= 0 && !verifying,
                loading = verifying,
                modifier = Modifier.fillMaxWidth(),
                onClick = onVerify,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton(
                    text = Copy.MyProducts.editAction,
                    modifier = Modifier.weight(1f),
                    onClick = onEdit,
                )
                GhostButton(
                    text = Copy.MyProducts.delete,
                    modifier = Modifier.weight(1f),
                    danger = true,
                    onClick = onDelete,
                )
            }
        }
    }
}

/**
 * Loads the first page (reset) or the next one into the screen's state holders.
 */
internal suspend fun loadProducts(
    hasShop: Boolean,
    repo: LansavanRepository,
    itemsState: MutableState<List<JsonObject>>,
    selectedState: MutableState<Set<String>>,
    hasMoreState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    pageState: MutableState<Int>,
    reset: Boolean,
) {
    var items by itemsState
    var selected by selectedState
    var hasMore by hasMoreState
    var error by errorState
    var page by pageState
    // With no shop, everything is reset and the function returns before any network call.
    if (!hasShop) {
        items = emptyList()
        selected = emptySet()
        hasMore = false
        error = null
        return
    }
    // A reset always asks for page 1; otherwise it asks for the page after the stored one, for
    // example stored 2 asks for 3.
    val next = if (reset) 1 else page + 1
    // Requests 100 items per page. Failures propagate to the caller, which must catch them.
    val result = repo.ownInventory(next, 100)
    // A reset replaces the list. Appending skips fetched items whose id is already loaded, for
    // example loaded a, b plus fetched b, c gives a, b, c. Fetched items without an id are always
    // appended.
    items = if (reset) result.items
        else {
            val known = items.mapNotNull { str(it, "id") }.toSet()
            items + result.items.filter { fresh -> str(fresh, "id") !in known }
        }
    // Stores the page number the server returned, not the one requested.
    page = result.page
    hasMore = result.hasMore
    // A reset clears the selection; appending keeps only ids that still match a loaded item.
    if (reset) selected = emptySet()
    else selected =
        selected.filterTo(mutableSetOf()) { id -> items.any { str(it, "id") == id } }
    error = null
}

/** The delete job of the confirm dialog: removes every target, then reloads the first page. */
internal fun deleteProductsJob(
    target: List<String>,
    repo: LansavanRepository,
    deleting: MutableState<Boolean>,
    pendingDelete: MutableState<List<String>?>,
    selected: MutableState<Set<String>>,
    hasShop: Boolean,
    items: MutableState<List<JsonObject>>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableState<Int>,
): suspend CoroutineScope.() -> Unit = {
    deleting.value = true
    try {
        // Deletes run one at a time. The first failure stops the rest, leaves the dialog open
        // because pendingDelete is still set, and shows the error.
        target.forEach { repo.deleteInventory(it) }
        // The dialog is closed before reloading, so if the reload fails it stays closed while the
        // error shows on the screen.
        pendingDelete.value = null
        loadProducts(hasShop, repo, items, selected, hasMore, error, page, reset = true)
    } catch (t: Throwable) {
        // Any failure, from a delete or from the reload, only sets the message; deleting is
        // cleared right after, so the dialog buttons work again.
        error.value = userMessage(t)
    }
    deleting.value = false
}

/** The product's first photo, or the first letter of its title when it has none. */
@Composable
internal fun ProductThumb(image: String?, title: String) {
    // A fixed 56dp rounded square; the surface background shows behind a loading image or the
    // letter.
    Box(
        Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)).background(LansavanColors.surface),
        contentAlignment = Alignment.Center,
    ) {
        // Crop fills the square. An empty title makes the fallback letter empty.
        if (image != null) AsyncImage(model = image, contentDescription = title, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Text(title.take(1), color = LansavanColors.muted, fontSize = 18.sp)
    }
}
