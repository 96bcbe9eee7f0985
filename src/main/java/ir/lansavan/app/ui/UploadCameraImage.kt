package ir.lansavan.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.compressImage
import ir.lansavan.app.userMessage

/**
 * Compresses the camera image, uploads it and appends the resulting file id and the preview URI
 * to the image lists. Failures are shown through the error state.
 */
internal suspend fun uploadCameraImage(
    context: Context,
    uri: Uri,
    repo: LansavanRepository,
    uploadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    imagesState: androidx.compose.runtime.MutableState<List<String>>,
    previewsState: androidx.compose.runtime.MutableState<List<Uri>>,
) {
    var uploading by uploadingState
    var error by errorState
    var images by imagesState
    var previews by previewsState
    uploading = true
    error = null
    try {
        // The file id and the preview are appended only after both compression and upload succeed. A
        // failure therefore leaves both lists unchanged.
        val jpeg = compressImage(context, uri)
        val fileId = repo.uploadInventoryImage(jpeg)
        images = images + fileId
        previews = previews + uri
    } catch (e: Throwable) {
        error = e.userMessage()
    } finally {
        // Reset in finally, so a failed upload also clears the uploading flag.
        uploading = false
    }
}
