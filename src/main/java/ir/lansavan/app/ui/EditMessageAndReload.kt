/*
 * Sends a new body for one message of a thread, then closes the editor and refetches the thread
 * into the shared message list. Any failure becomes a readable error string.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

import kotlinx.serialization.json.JsonObject

/** Patch a message then reload its thread. */
internal suspend fun editMessageAndReload(repository: LansavanRepository, id: String, messageId: String, body: String, editingState: MutableState<JsonObject?>, messagesState: MutableState<List<JsonObject>>, errorState: MutableState<String?>) {
    // The editor is cleared only after editMessage returns, so a failed edit keeps the editor and
    // its draft open. A failed reload after a successful edit is caught the same way.
    try { repository.editMessage(id, messageId, body); setEditing(editingState, null); reloadThread(repository, id, messagesState) } catch (e: Throwable) { setError(errorState, userMessage(e)) }
}
