/*
 * Starts a conversation with a dealer and passes the new thread ID and a title to onOpenThread. A
 * busy flag is set around the call, and any failure is stored as a user-facing message in error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal suspend fun openDealerChat(
    repo: LansavanRepository,
    id: String,
    onOpenThread: (String, String) -> Unit,
    dealer: JsonObject,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The flag is cleared in finally, so it resets after success and after failure alike.
    busy.value = true
    try {
        val threadId = repo.startConversation(id, null, Copy.Chat.dealerHello)
        // The thread title falls back to the generic chat label when the dealer has no name.
        onOpenThread(threadId, dealer.str("name") ?: Copy.Tabs.chat)
    } catch (e: Throwable) {
        error.value = e.userMessage()
    } finally {
        busy.value = false
    }
}
