/*
 * Shows the copy, edit and delete buttons for one selected message and writes each result back
 * into the Compose states passed in. Copy puts the body on the clipboard and shows a note. Edit
 * fills the draft and sets the message being edited. Delete runs in a coroutine that removes the
 * message on the server and then reloads the thread. Every button clears actionState, so the menu
 * closes whichever one is used.
 */
package ir.lansavan.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import ir.lansavan.app.userMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/** Copy, edit and delete actions for the selected message of a thread. */
@Composable
internal fun MessageActionsContent(
    action: MessageAction,
    deleted: Boolean,
    body: String,
    own: Boolean,
    id: String,
    api: LansavanRepository,
    scope: CoroutineScope,
    context: Context,
    messagesState: MutableState<List<JsonObject>>,
    errorState: MutableState<String?>,
    noteState: MutableState<String?>,
    actionState: MutableState<MessageAction?>,
    editingState: MutableState<JsonObject?>,
    editDraftState: MutableState<String>,
) {
                    // Copy needs a non-deleted message with a non-blank body, while edit and
                    // delete need one that is both own and not deleted. A deleted message
                    // therefore gets an empty column.
                    Column {
                        if (!deleted && body.isNotBlank()) TextButton(onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText("lansavan", body)); setNote(noteState, Copy.Chat.copied); setAction(actionState, null)
                        }) { Text(Copy.Chat.copy) }
                        // An image message shown as its placeholder label starts editing with an empty draft
                        if (own && !deleted) TextButton(onClick = {
                            setEditDraft(editDraftState, if (body == "\u062a\u0635\u0648\u06cc\u0631") "" else body); setEditing(editingState, action.msg); setAction(actionState, null)
                        }) { Text(Copy.Chat.edit) }
                        // If action.msg has no "id", no delete request is sent, but the menu still
                        // closes and the thread still reloads. On any failure, including a failed
                        // reload, the menu is closed as well.
                        if (own && !deleted) TextButton(onClick = {
                            scope.launch { try { str(action.msg, "id")?.let { api.deleteMessage(id, it) }; setAction(actionState, null); reloadThread(api, id, messagesState) } catch (e: Throwable) { setError(errorState, userMessage(e)); setAction(actionState, null) } }
                        }) { Text(Copy.Chat.deleteMessage) }
                    }
}
