/*
 * Renders a text button for accepting a deal; its label comes from Copy.Deals.accept and its click
 * hands the transaction id, the callbacks and the shared busy, error and detail holders to
 * transitionTransactionAndReload.
 */
package ir.lansavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun AcceptButton(
    scope: CoroutineScope,
    repository: LansavanRepository,
    id: String,
    onChanged: () -> Unit,
    onClose: () -> Unit,
    confirmAccept: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    detail: MutableState<JsonObject?>,
) {
    TextButton(onClick = {
        confirmAccept.value = false
        transitionTransactionAndReload(scope, repository, id, onChanged, onClose, busy, error, detail, "accepted")
    }) { AcceptButtonLabel() }
}

@Composable
private fun AcceptButtonLabel() {
    Text(Copy.Deals.accept)
}
