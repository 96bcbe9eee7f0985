/*
 * Sends a body to thread id. On success it clears the draft and reloads the thread into messages.
 * Any failure is shown through error.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState

import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage

import kotlinx.serialization.json.JsonObject

suspend fun sendThreadMessage(
    repo: LansavanRepository,
    id: String,
    body: String,
    draft: MutableState<String>,
    messages: MutableState<List<JsonObject>>,
    error: MutableState<String?>,
) {
    try {
        repo.sendMessage(id, body)
    } catch (err: Throwable) {
        setThreadError(error, err.userMessage())
        // Returning here keeps the draft text and skips the reload when sending fails.
        return
    }
    try {
        // The draft is cleared before the reload, so if the reload fails the draft is still empty
        // while the error is shown.
        setDraft(draft, "")
        reloadThread(repo, id, messages)
    } catch (err: Throwable) {
        setThreadError(error, err.userMessage())
    }
}
