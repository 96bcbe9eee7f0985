/*
 * Shows either a note that the shop is the session's own or a gold chat button. A tap on the
 * button launches openDealerChat in the given scope. The button's spinner follows busy, and busy
 * and error are passed on to that call.
 */
package ir.lansavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.Session
import ir.lansavan.app.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun DealerChatItem(
    shop: JsonObject,
    session: Session,
    scope: CoroutineScope,
    repo: LansavanRepository,
    onOpenThread: (String, String) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val shopId = shop.str("id")
    when {
        // A shop without an id never matches here, so it still gets the button, but tapping it
        // does nothing.
        shopId != null && shopId == session.shopId ->
            Text(Copy.Chat.ownShop, color = LansavanColors.muted, fontSize = 13.sp)
        else -> GoldButton(
            Copy.Home.chatShop,
            loading = busy.value,
            onClick = {
                shopId?.let { id ->
                    scope.launch { openDealerChat(repo, id, onOpenThread, shop, busy, error) }
                }
            },
        )
    }
}
