/*
 * Fetches buy requests from the repository with the "own" argument and shows them as cards, with a
 * confirmation dialog before deleting one. All state (list, loading, refreshing, error, the
 * request pending deletion, the deleting flag) lives in remembered variables on this composable.
 * The first load runs from a LaunchedEffect, pull-to-refresh runs the same load, and a successful
 * delete calls it again. OwnRequestCard draws each entry and passes edit or delete clicks back up:
 * edit goes to the caller's onEdit, delete sets the pending item that opens the dialog.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatToman
import ir.lansavan.app.conditionFa
import ir.lansavan.app.listingTitle
import ir.lansavan.app.statusFa
import ir.lansavan.app.userMessage
import ir.lansavan.app.int_
import ir.lansavan.app.long_
import ir.lansavan.app.str
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Lists the user's own buy requests and lets them edit or delete them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyRequestsScreen(repo: LansavanRepository, session: Session, onClose: () -> Unit, onEdit: (JsonObject) -> Unit, reloadKey: Int = 0) {
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var refreshing by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<JsonObject?>(null) }
    var deleting by remember { mutableStateOf(false) }
    val pullState = rememberPullToRefreshState()
    // Derived on every recomposition, so a shopCount of 0 gives false and load skips the
    // repository entirely.
    val hasShop = session.shopCount > 0

    // On success error becomes null; on failure it becomes the userMessage text while items keeps
    // whatever list it held before, so a failed refresh leaves the old cards on screen.
    suspend fun load() {
        if (!hasShop) { items = emptyList(); error = null; return }
        error = try { items = repo.buyRequests("own"); null } catch (e: Throwable) { userMessage(e) }
    }

    // Keyed on hasShop and reloadKey, so the list reloads when the shop count crosses zero or a
    // caller changes reloadKey. The loading flag only covers this load, not pull-to-refresh.
    LaunchedEffect(hasShop, reloadKey) { loading = true; load(); loading = false }

    Column(Modifier.fillMaxSize()) {
        OverlayHeader(Copy.MyRequests.title, onClose)
        Text(
            Copy.MyRequests.subtitle,
            color = LansavanColors.muted,
            fontSize = 13.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        )
        ErrorText(error)
        // The refreshing flag is set only around this pull-triggered load, so the pull indicator
        // and the initial spinner never drive each other.
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
            state = pullState,
            modifier = Modifier.weight(1f).fillMaxSize(),
        ) {
            // Branch order matters: the spinner shows only while loading with nothing to show yet,
            // so a reload keeps existing cards visible, and the no-shop message outranks the
            // generic empty message.
            when {
                loading && items.isEmpty() -> LoadingBox()
                !hasShop -> EmptyState(Copy.Settings.noShop)
                items.isEmpty() -> EmptyState(Copy.MyRequests.empty)
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp, 8.dp, 16.dp, 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // Items without a string id fall back to their whole JSON text as the key.
                    items(items, key = { it.str("id") ?: it.toString() }) { item ->
                        OwnRequestCard(item = item, onEdit = { onEdit(item) }, onDelete = { pendingDelete = item })
                    }
                }
            }
        }
    }

    // The dialog is open exactly while pendingDelete is non-null; outside taps cannot close it
    // mid-delete, and confirming does nothing if the item has no id string.
    pendingDelete?.let { item ->
        AlertDialog(
            onDismissRequest = { if (!deleting) pendingDelete = null },
            title = { Text(Copy.MyRequests.delete, color = LansavanColors.fg) },
            text = { Text(Copy.MyRequests.deleteConfirm, color = LansavanColors.muted) },
            confirmButton = {
                TextButton(
                    enabled = !deleting,
                    onClick = {
                        item.str("id")?.let { id ->
                            scope.launch {
                                // Disables both dialog buttons and blocks dismissal until the
                                // request finishes.
                                deleting = true
                                try {
                                    repo.deleteBuyRequest(id)
                                    // The dialog closes before the reload, so the refreshed list
                                    // appears behind it; any load failure goes to the error text
                                    // through load itself.
                                    pendingDelete = null
                                    load()
                                } catch (e: Throwable) {
                                    // A failed delete shows its message, closes the dialog and
                                    // skips the reload, so the list stays as it was.
                                    error = userMessage(e)
                                    pendingDelete = null
                                } finally {
                                    // Runs on success and failure alike so the buttons are
                                    // re-enabled.
                                    deleting = false
                                }
                            }
                        }
                    },
                ) { Text(Copy.MyRequests.delete, color = LansavanColors.danger) }
            },
            dismissButton = {
                TextButton(enabled = !deleting, onClick = { pendingDelete = null }) {
                    Text(Copy.cancel, color = LansavanColors.muted)
                }
            },
        )
    }
}

@Composable
private fun OwnRequestCard(item: JsonObject, onEdit: () -> Unit, onDelete: () -> Unit) {
    val quantity = item.int_("quantity")
    val status = item.str("status")
    // Edit is offered only for status "open" or "matched"; a missing status gives false, and
    // delete is shown regardless.
    val canMutate = status == "open" || status == "matched"
    LuxuryCard {
        Text(listingTitle(item), color = LansavanColors.fg, fontSize = 15.sp, maxLines = 2)
        // Builds one muted line such as condition · status · quantity, dropping any part that is
        // null, so a request without condition or quantity shows only the remaining parts.
        Text(
            listOfNotNull(
                item.str("condition")?.let(::conditionFa),
                statusFa(status),
                quantity?.let { "${Copy.Compose.quantity} ${formatCount(it)}" },
            ).joinToString(" · "),
            color = LansavanColors.muted,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The price comes from maxUnitPrice; the weighted spacer after it keeps it at the
            // row's start.
            LtrText(formatToman(item.long_("maxUnitPrice")), color = LansavanColors.accent, fontSize = 15.sp)
            Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        // Both buttons take weight 1f, so delete fills the row alone when edit is hidden and they
        // split it evenly otherwise.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (canMutate) {
                GhostButton(Copy.MyRequests.editAction, onClick = onEdit, modifier = Modifier.weight(1f))
            }
            GhostButton(Copy.MyRequests.delete, onClick = onDelete, danger = true, modifier = Modifier.weight(1f))
        }
    }
}
