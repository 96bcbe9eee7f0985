package ir.lansavan.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import ir.lansavan.app.createCaptureUri
import ir.lansavan.app.LansavanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Gallery result: nothing happens when no image was picked, otherwise the image is handled in the background.
private fun onGalleryPicked(
    scope: CoroutineScope,
    context: Context,
    repository: LansavanRepository,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    uri: Uri?,
) {
    if (uri == null) {
        return
    }
    scope.launch { addInventoryGalleryPhoto(context, uri, repository, state1, state2, state3, state4) }
}

// Camera result: the photo is only handled when the capture succeeded and a capture target exists.
private fun onCameraResult(
    scope: CoroutineScope,
    captureUri: MutableState<Uri?>,
    context: Context,
    repository: LansavanRepository,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    success: Boolean,
) {
    // The Uri is read back from the state written in onCameraPermission, because the launcher
    // result carries no Uri.
    val uri = captureUri.value
    // A failed or cancelled capture adds nothing.
    if (success && uri != null) {
        // Launching returns at once, so the result callback never waits for the photo to be
        // handled.
        scope.launch { addInventoryCameraPhoto(context, uri, repository, state1, state2, state3, state4) }
    }
}

// Once the camera permission is granted, a fresh capture target is created, remembered and the camera opened.
private fun onCameraPermission(
    context: Context,
    cameraLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    captureUri: MutableState<Uri?>,
    granted: Boolean,
) {
    // A denied permission leaves the camera closed and the stored target unchanged.
    if (granted) {
        val newUri = createCaptureUri(context)
        // The camera result reports only a success flag, so the target Uri must be stored here
        // before launching for onCameraResult to find it.
        captureUri.value = newUri
        cameraLauncher.launch(newUri)
    }
}

// Saves the inventory item in the background with the current form state.
private fun onSaveClick(
    scope: CoroutineScope,
    repository: LansavanRepository,
    json: JsonObject,
    onDone: () -> Unit,
    state1: MutableState<*>,
    state2: MutableState<*>,
    state3: MutableState<*>,
    state4: MutableState<*>,
    state5: MutableState<*>,
    state6: MutableState<*>,
    state7: MutableState<*>,
    state8: MutableState<*>,
    state9: MutableState<*>,
    state10: MutableState<*>,
    state11: MutableState<*>,
    state12: MutableState<*>,
    state13: MutableState<*>,
    state14: MutableState<*>,
    state15: MutableState<*>,
    state16: MutableState<*>,
    state17: MutableState<*>,
    state18: MutableState<*>,
    state19: MutableState<*>,
    state20: MutableState<*>,
) {
    // The save runs in scope and returns at once; cancelling scope stops it.
    scope.launch {
        addInventorySave(
            repository, json, onDone, state1, state2, state3, state4, state5, state6, state7, state8, state9,
            state10, state11, state12, state13, state14, state15, state16, state17, state18, state19, state20
        )
    }
}
