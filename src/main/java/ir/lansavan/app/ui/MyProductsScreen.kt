package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyProductsScreen(
    repo: LansavanRepository,
    session: Session,
    onClose: () -> Unit,
    onEdit: (JsonObject) -> Unit,
    reloadKey: Int = 0,
) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var page by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(false) }
    var loadingMore by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<List<String>?>(null) }
    var deleting by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var verifyingId by remember { mutableStateOf<String?>(null) }
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Bumps every 30s so verify cooldowns are re-evaluated.
    var clock by remember { mutableStateOf(0) }
    val pullState = rememberPullToRefreshState()
    val hasShop = session.shopCount > 0

    suspend fun load(reset: Boolean) {
        // Without a shop no request is made. The screen is reset to an empty, error-free state
        // instead.
        if (!hasShop) {
            items = emptyList()
            selected = emptySet()
            hasMore = false
            error = null
            return
        }
        // Appending asks for the page after the last one loaded, 100 rows at a time. A reset
        // always starts again from page 1.
        val next = if (reset) 1 else page + 1
        val result = repo.ownInventory(next, 100)
        items = if (reset) result.items
            else {
                // Rows returned in append mode are dropped if their id is already shown, so rows
                // that shift between pages do not appear twice. A fresh row with no id is never in
                // this set, so it is always appended.
                val known = items.mapNotNull { str(it, "id") }.toSet()
                items + result.items.filter { fresh -> str(fresh, "id") !in known }
            }
        // The page number comes from the response, not from the requested value, so the next
        // append continues from what the repository reported.
        page = result.page
        hasMore = result.hasMore
        // A reset clears the selection. An append keeps only the selected ids still present in the
        // merged list, so bulk actions never target rows that are no longer shown.
        if (reset) selected = emptySet()
        else selected =
            selected.filterTo(mutableSetOf()) { id -> items.any { str(it, "id") == id } }
        error = null
    }

    // This reruns whenever the shop flag or reloadKey changes, so a caller can force a fresh first
    // page by changing reloadKey.
    LaunchedEffect(hasShop, reloadKey) {
        loading = true
        try { load(reset = true) } catch (t: Throwable) { error = userMessage(t) }
        loading = false
    }
    LaunchedEffect(Unit) {
        // This loop stops when the screen leaves composition. Cooldown labels therefore change at
        // most once every 30 seconds.
        while (true) { delay(30_000); clock++ }
    }

    // The buttons act on this copy of the selection taken when the screen was composed. A bulk
    // action that is already running is not changed by later toggles.
    val selectedList = selected.toList()
    val pageIds = items.mapNotNull { str(it, "id") }
    // This needs the isNotEmpty check because all() on an empty list is true, which would show the
    // page checkbox as ticked with nothing loaded.
    val allPageSelected = pageIds.isNotEmpty() && pageIds.all { it in selected }

    Column(modifier = Modifier.fillMaxSize()) {
        OverlayHeader(Copy.MyProducts.title, onClose)
        ErrorText(error)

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
                Text(
                    Copy.MyProducts.selected.replace("%s", formatCount(selected.size)),
                    color = LansavanColors.muted,
                    fontSize = 13.sp,
                )
                GoldButton(
                    text = Copy.MyProducts.publish,
                    enabled = !busy,
                    loading = busy,
                    onClick = {
                        scope.launch {
                            // The single busy flag disables publish, pause and delete together, so
                            // two bulk actions cannot overlap.
                            busy = true
                            try {
                                // Publishing runs one id at a time. If one call fails, the rest
                                // are skipped, the ids before it stay published, and the reload is
                                // skipped, so the list may show their old status until the next
                                // refresh.
                                for (id in selectedList) {
                                    repo.publishInventoryProduct(id)
                                }
                                load(reset = true)
                            } catch (t: Throwable) {
                                error = userMessage(t)
                            }
                            busy = false
                        }
                    },
                )
                GhostButton(
                    text = Copy.MyProducts.pause,
                    enabled = !busy,
                    loading = busy,
                    onClick = {
                        scope.launch {
                            busy = true
                            try {
                                for (id in selectedList) {
                                    repo.publishInventoryProduct(id, pause = true)
                                }
                                load(reset = true)
                            } catch (t: Throwable) {
                                error = userMessage(t)
                            }
                            busy = false
                        }
                    },
                )
                GhostButton(
                    text = Copy.MyProducts.delete,
                    danger = true,
                    enabled = !busy,
                    onClick = { pendingDelete = selectedList },
                )
            }
        }

        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                scope.launch {
                    refreshing = true
                    try { load(reset = true) } catch (t: Throwable) { error = userMessage(t) }
                    refreshing = false
                }
            },
            modifier = Modifier.weight(1f).fillMaxSize(),
            state = pullState,
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The spinner shows only on the first load. A reload with rows already on screen
                // keeps the existing list visible.
                if (loading && items.isEmpty()) {
                    item {
                        CircularProgressIndicator(color = LansavanColors.accent)
                    }
                }
                if (pageIds.isNotEmpty()) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = allPageSelected,
                                onCheckedChange = {
                                    selected = if (allPageSelected) selected - pageIds.toSet()
                                        else selected + pageIds
                                },
                                colors = CheckboxDefaults.colors(checkedColor = LansavanColors.accent),
                            )
                            Text(
                                Copy.MyProducts.selectPage,
                                color = LansavanColors.muted,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                items(items) { product ->
                    val id = str(product, "id")
                    OwnProductCard(
                        product = product,
                        baseUrl = session.baseUrl,
                        clock = clock,
                        selected = id != null && id in selected,
                        verifying = id != null && verifyingId == id,
                        onToggle = {
                            if (id != null) {
                                selected = if (id in selected) selected - id
                                    else selected + id
                            }
                        },
                        onEdit = { onEdit(product) },
                        onDelete = { pendingDelete = listOfNotNull(id) },
                        onVerify = {
                            if (id != null) {
                                scope.launch {
                                    // Only one verify is tracked at a time, and only the card
                                    // whose id matches shows its loading state.
                                    verifyingId = id
                                    try {
                                        repo.verifyInventory(listOf(id))
                                        // After verifying, the list is reloaded so the card picks
                                        // up its new lastVerifiedAt and shows the cooldown.
                                        load(reset = true)
                                    } catch (t: Throwable) {
                                        error = userMessage(t)
                                    }
                                    verifyingId = null
                                }
                            }
                        },
                    )
                }
                if (hasMore) {
                    item {
                        GhostButton(
                            text = Copy.Home.more,
                            enabled = !loadingMore,
                            loading = loadingMore,
                            onClick = {
                                scope.launch {
                                    loadingMore = true
                                    try { load(reset = false) } catch (t: Throwable) {
                                        error = userMessage(t)
                                    }
                                    loadingMore = false
                                }
                            },
                        )
                    }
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
        AlertDialog(
            onDismissRequest = { if (!deleting) pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            deleting = true
                            try {
                                repo.deleteInventory(ids)
                                // The dialog closes only after the delete succeeds. On failure it
                                // stays open with the same ids, and the error is shown above the
                                // list.
                                pendingDelete = null
                                load(reset = true)
                            } catch (t: Throwable) {
                                error = userMessage(t)
                            }
                            deleting = false
                        }
                    },
                    enabled = !deleting,
                ) {
                    Text(Copy.MyProducts.delete, color = LansavanColors.danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }, enabled = !deleting) {
                    Text(Copy.Common.cancel)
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
    baseUrl: String?,
    clock: Int,
    selected: Boolean,
    verifying: Boolean,
    onToggle: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onVerify: () -> Unit,
) {
    val image = resolveUrl(baseUrl, listingImage(product))
    val variant = obj(product, "variant")
    // The available quantity is preferred, and the total is the fallback. If both are missing, the
    // quantity line is hidden.
    val quantity = int(product, "quantityAvailable") ?: int(product, "quantityTotal")
    // If there is no freshness object or no lastVerifiedAt, null is passed to the cooldown helper.
    val cooldown = verifyCooldownRemainingMs(obj(product, "freshness")?.let { str(it, "lastVerifiedAt") })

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
