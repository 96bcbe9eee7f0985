/*
 * Draws the Save button for a message being edited. On click it trims the draft, reads the edited
 * message's id from current, and launches editMessageAndReload in the given scope with the
 * conversation id and the shared editing, messages and error holders.
 */
package ir.lansavan.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

@Composable
internal fun EditMessageSaveButton(
    current: JsonObject,
    scope: CoroutineScope,
    editDraft: MutableState<String>,
    repo: LansavanRepository,
    id: String,
    editing: MutableState<JsonObject?>,
    messages: MutableState<List<JsonObject>>,
    error: MutableState<String?>
) {
    // The button is enabled only when the trimmed draft is not blank; a message without an id
    // makes the click do nothing.
    TextButton(
        onClick = {
            val mid = str(current, "id") ?: return@TextButton
            val body = editDraft.value.trim()
            scope.launch { editMessageAndReload(repo, id, mid, body, editing, messages, error) }
        },
        enabled = editDraft.value.trim().isNotEmpty()
    ) { Text("ذخیره") }
}
