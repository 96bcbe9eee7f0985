package ir.lansavan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.int
import ir.lansavan.app.isLiveDealStatus
import ir.lansavan.app.listingImage
import ir.lansavan.app.obj
import ir.lansavan.app.resolveUrl
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The deal sheet: the deal's header and the actions its status allows the user's role (the seller
 * accepts a pending deal and completes an accepted one; either side cancels a live one, which for a
 * pending deal's seller reads as declining it). Each action asks first.
 */
@Composable
fun TransactionDetailScreen(repository: LansavanRepository, id: String, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val detail = remember { mutableStateOf<JsonObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val confirmAccept = remember { mutableStateOf(false) }
    val confirmComplete = remember { mutableStateOf(false) }
    val confirmCancel = remember { mutableStateOf(false) }
    LaunchedEffect(id) {
        try {
            detail.value = repository.transaction(id)
        } catch (e: Exception) {
            error.value = e.userMessage()
        }
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        OverlayHeader(Copy.Deals.detail, onClose)
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val tx = detail.value
            if (tx == null) {
                if (error.value == null) LoadingBox()
            } else {
                val status = str(tx, "status").orEmpty()
                val role = str(tx, "role").orEmpty()
                val item = obj(tx, "item")
                val reference = str(tx, "reference")
                LuxuryCard {
                    TransactionDetailContent(
                        tx, int(tx, "quantity") ?: 1, reference, item?.let { resolveUrl(repository.apiBase(), listingImage(it)) },
                        item, status, role, context,
                    )
                }
                reference?.let { ref ->
                    Row { TextButton({ copyText(context, ref) }) { CopyRefLabel(ref)(this) } }
                }
                val seller = role == "seller"
                if (status == "pending" && seller) GoldButton(Copy.Deals.accept, enabled = !busy.value, loading = busy.value) { confirmAccept.value = true }
                if (status == "accepted" && seller) GoldButton(Copy.Deals.complete, enabled = !busy.value, loading = busy.value) { confirmComplete.value = true }
                if (isLiveDealStatus(status)) {
                    val label = TransactionActionLabel(status == "pending" && seller)
                    TextButton({ confirmCancel.value = true }, enabled = !busy.value) { label(this) }
                    if (confirmCancel.value) {
                        AlertDialog(
                            onDismissRequest = { confirmCancel.value = false },
                            text = { Text(Copy.Deals.cancelConfirm) },
                            confirmButton = {
                                TextButton({
                                    confirmCancel.value = false
                                    transitionTransactionAndReload(scope, repository, id, onChanged, onClose, busy, error, detail, "cancelled")
                                }) { label(this) }
                            },
                            dismissButton = { TextButton({ confirmCancel.value = false }) { Text(Copy.cancel) } },
                        )
                    }
                }
            }
            ErrorText(error.value)
        }
    }
    if (confirmAccept.value) {
        AlertDialog(
            onDismissRequest = { confirmAccept.value = false },
            title = { Text(Copy.Deals.accept) },
            text = { Text(Copy.Deals.acceptConfirm) },
            confirmButton = { AcceptButton(scope, repository, id, onChanged, onClose, confirmAccept, busy, error, detail) },
            dismissButton = { TextButton({ confirmAccept.value = false }) { Text(Copy.cancel) } },
        )
    }
    if (confirmComplete.value) {
        AlertDialog(
            onDismissRequest = { confirmComplete.value = false },
            title = { Text(Copy.Deals.complete) },
            text = { Text(Copy.Deals.completeConfirm) },
            confirmButton = {
                TextButton({
                    confirmComplete.value = false
                    transitionTransactionAndReload(scope, repository, id, onChanged, onClose, busy, error, detail, "completed")
                }) { Text(Copy.Deals.complete) }
            },
            dismissButton = { TextButton({ confirmComplete.value = false }) { Text(Copy.cancel) } },
        )
    }
}

/** Moves the deal to [to], then reloads it into [detail] and tells the caller; a failure lands in [error]. */
internal fun transitionTransactionAndReload(
    scope: CoroutineScope,
    repository: LansavanRepository,
    id: String,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<JsonObject?>,
    to: String,
) {
    scope.launch {
        busy.value = true
        error.value = null
        try {
            repository.transitionTransaction(id, to)
            onChanged()
            detail.value = repository.transaction(id)
        } catch (e: Exception) {
            error.value = e.userMessage()
        } finally {
            busy.value = false
        }
    }
}

/** Puts [text] on the clipboard and says so. */
fun copyText(context: Context, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("lansavan", text))
    Toast.makeText(context, Copy.Deals.copied, Toast.LENGTH_SHORT).show()
}
