/*
 * Renders one card per chat JSON object, working out a shop title, a last-message preview, an
 * unread count and a clock time for each, and passing them to ChatListCardContent inside a
 * LuxuryCard. A tap calls onOpen with the chat object and its resolved title. A long press writes
 * the chat's id into the shared hideId state, which the caller can watch.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ir.lansavan.app.bool
import ir.lansavan.app.formatMessageClock
import ir.lansavan.app.int_
import ir.lansavan.app.obj
import ir.lansavan.app.str

import kotlinx.serialization.json.JsonObject

class ChatListItemContent(
    private val items: List<JsonObject>,
    private val onOpen: (JsonObject, String) -> Unit,
    private val hideId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        for (item in items) {
            val counterpart = item.obj("counterpart")
            // A missing counterpart or shopName falls back to the chat tab label.
            val shop = counterpart?.str("shopName") ?: Copy.Tabs.chat
            val lastMessage = item.obj("lastMessage")
            val deleted = lastMessage?.bool("deleted") == true
            // Image messages are previewed with the photo label instead of their body
            val preview = when {
                // A deleted message shows the deleted label even if it was an image, because this
                // case is checked first.
                deleted -> Copy.Chat.deleted
                item.obj("lastMessage")?.str("body") == "تصویر" -> Copy.Chat.photo
                item.obj("lastMessage")?.str("kind") == "image" -> Copy.Chat.photo
                else -> (item.obj("lastMessage")?.str("body") ?: "")
            }
            // A missing unreadCount counts as zero.
            val unread = item.int_("unreadCount") ?: 0
            // Prefers the chat-level lastMessageAt, then lastMessage.createdAt; if both are
            // absent, null reaches formatMessageClock.
            val at = item.str("lastMessageAt") ?: item.obj("lastMessage")?.str("createdAt")
            val timeText = formatMessageClock(at)
            // Keyed on item, onOpen and shop, so the cached click lambda is rebuilt whenever any
            // of them changes.
            val handleOpen = remember(item, onOpen, shop) { ({ onOpen(item, shop) }) }
            val handleHide = remember(item) { ({ hideId.value = item.str("id") }) }
            LuxuryCard(
                onClick = handleOpen,
                onLongClick = handleHide,
            ) {
                ChatListCardContent(shop, unread, preview, timeText)
            }
        }
    }
}
