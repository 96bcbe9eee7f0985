package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ir.lansavan.app.LansavanRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Buyer actions: message the counterpart, or open the deal request. */
@Composable
internal fun ListingDetailRowContent(
    counterpartId: String?,
    scope: CoroutineScope,
    repository: LansavanRepository,
    itemId: String?,
    onOpenThread: (String, String) -> Unit,
    shop: JsonObject,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    dealOpen: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        GhostButton(
            text = Copy.Home.message,
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
        ) {
            // Tapping does nothing when there is no counterpart. Busy and error are passed on so
            // the thread opener can update this row's shared state.
            if (counterpartId != null) scope.launch { startChatConversation(repository, counterpartId, itemId, onOpenThread, shop, busy, error) }
        }
        // Weights 1 and 1.35 give this button about 57% of the row width after spacing (1.35 /
        // 2.35). The one busy flag disables both buttons and shows the spinner here.
        GoldButton(
            text = Copy.Home.deal,
            modifier = Modifier.weight(1.35f),
            enabled = !busy.value,
            loading = busy.value,
        ) { dealOpen.value = true }
    }
}
