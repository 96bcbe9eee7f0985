/*
 * Opens a chat thread with a shop and reports progress and failure through two caller-owned
 * states.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage

import kotlinx.serialization.json.JsonObject

suspend fun startChatConversation(
    repo: LansavanRepository,
    shopId: String,
    itemId: String?,
    onOpenThread: (String, String) -> Unit,
    shop: JsonObject?,
    busy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    busy.value = true
    // The previous error is cleared so a retry does not keep showing an old message.
    error.value = null
    try {
        val threadId = repo.startConversation(shopId, itemId, Copy.Chat.startHint)
        onOpenThread(threadId, shop?.str("name") ?: Copy.Tabs.chat)
    } catch (t: Throwable) {
        error.value = t.userMessage()
    } finally {
        // busy is reset here on both success and failure.
        busy.value = false
    }
}
