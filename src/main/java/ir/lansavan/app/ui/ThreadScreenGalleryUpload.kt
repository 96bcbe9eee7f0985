/*
 * Compresses a picked image, uploads it and sends it with the trimmed draft in thread id, then
 * reloads messages; progress and errors go to the caller's state holders.
 */
package ir.lansavan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.compressImage
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

internal suspend fun threadScreenGalleryUpload(
    context: Context,
    uri: Uri,
    repo: LansavanRepository,
    id: String,
    sendingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<String>,
    messages: MutableState<List<JsonObject>>
) {
    sendingPhoto.value = true
    error.value = null
    try {
        val jpg = context.compressImage(uri)
        val imageId = repo.uploadInventoryImage(jpg)
        repo.sendMessage(id, draft.value.trim(), imageId)
        // Cleared only after the send succeeds, so a failed upload keeps the typed text.
        draft.value = ""
        reloadThread(repo, id, messages)
    } catch (e: Throwable) {
        error.value = e.userMessage()
    } finally {
        // Runs on success and failure alike, so the sending flag is always reset.
        sendingPhoto.value = false
    }
}
