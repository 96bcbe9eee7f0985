/*
 * Compresses a picked gallery image and uploads it. On success, the returned string is appended to
 * images and the local Uri to previews, so both lists grow together. uploading is cleared in
 * finally, and failures become a user message.
 */
package ir.lansavan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.compressImage
import ir.lansavan.app.userMessage

internal suspend fun uploadGalleryImage(
    context: Context, uri: Uri, repo: LansavanRepository,
    uploading: MutableState<Boolean>, error: MutableState<String?>,
    images: MutableState<List<String>>, previews: MutableState<List<Uri>>
) {
    uploading.value = true; error.value = null
    try {
        images.value = images.value + repo.uploadInventoryImage(compressImage(context, uri))
        previews.value = previews.value + uri
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        uploading.value = false
    }
}
