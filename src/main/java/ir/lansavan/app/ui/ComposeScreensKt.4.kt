package ir.lansavan.app.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// This file shows part of the ComposeScreensKt class. It holds the state readers and
// writers used by the buy request, phone picker and add inventory screens, and a helper
// that starts the buy request coroutine.

internal fun buyRequestPick(state: MutableState<PhonePick>): PhonePick = state.value

internal fun buyRequestQuantity(state: MutableState<String>): String = state.value

internal fun buyRequestPrice(state: MutableState<String>): String = state.value

internal fun buyRequestSim(state: MutableState<String>): String = state.value

internal fun buyRequestNote(state: MutableState<String>): String = state.value

private fun buyRequestSaving(state: MutableState<Boolean>): Boolean = state.value

internal fun setBuyRequestSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun buyRequestMessage(state: MutableState<String>): String = state.value

// Runs the buy request submission in the screen's coroutine scope.
private fun launchBuyRequestSubmit(
    scope: CoroutineScope,
    repository: LansavanRepository,
    isAdmin: Boolean,
    tenantSlug: String,
    onDone: () -> Unit,
    pick: MutableState<PhonePick>,
    quantity: MutableState<String>,
    price: MutableState<String>,
    sim: MutableState<String>,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
    message: MutableState<String>
) {
    // The whole submit sequence runs inside one coroutine, so these state writes and the
    // repository call happen in order on the scope's dispatcher.
    scope.launch {
        // Saving goes true before the request starts and back to false only after it ends, so the
        // screen shows the request as in flight for that whole time.
        setBuyRequestSaving(saving, true)
        // An earlier error is cleared first, so a retry that succeeds leaves no stale text on
        // screen.
        setBuyRequestMessage(message, "")
        // runCatching turns an exception from the request into a failure result, so a failed
        // request still reaches the saving reset below. A failure whose exception has no message
        // writes an empty string, which looks the same as the cleared state.
        runCatching {
            // The field values are read when the coroutine runs, not when the submit was started,
            // so edits made in between are sent.
            repository.submitBuyRequest(
                isAdmin,
                tenantSlug,
                buyRequestPick(pick),
                buyRequestQuantity(quantity),
                buyRequestPrice(price),
                buyRequestSim(sim),
                buyRequestNote(note)
            )
        }.onSuccess { onDone() }
            .onFailure { setBuyRequestMessage(message, it.message ?: "") }
        // This runs after onDone or the error message, so onDone is called while saving is still
        // true.
        setBuyRequestSaving(saving, false)
    }
}

private fun setPickerQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun setPickerBrands(state: MutableState<List<JsonObject>>, brands: List<JsonObject>) {
    state.value = brands
}

private fun setPickerModels(state: MutableState<List<JsonObject>>, models: List<JsonObject>) {
    state.value = models
}

private fun setPickerResults(state: MutableState<List<JsonObject>>, results: List<JsonObject>) {
    state.value = results
}

private fun setPickerSelected(state: MutableState<JsonObject>, selected: JsonObject) {
    state.value = selected
}

private fun setPickerMessage(state: MutableState<String>, message: String) {
    state.value = message
}

private fun setInventoryPick(state: MutableState<PhonePick>, pick: PhonePick) {
    state.value = pick
}

private fun setInventoryQuantity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryBuyPrice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventorySellPrice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryImei(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventorySerial(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryColor(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryStorage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryWarranty(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventorySim(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryRegion(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryBattery(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryCondition(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setInventoryPartNumber(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setInventoryTags(state: MutableState<List<String>>, tags: List<String>) {
    state.value = tags
}

internal fun setInventoryPhotos(state: MutableState<List<Uri>>, photos: List<Uri>) {
    state.value = photos
}

internal fun setInventoryMessage(state: MutableState<String>, message: String) {
    state.value = message
}

private fun setInventoryCameraUri(state: MutableState<Uri>, uri: Uri) {
    state.value = uri
}

private fun setBuyRequestPick(state: MutableState<PhonePick>, pick: PhonePick) {
    state.value = pick
}

private fun setBuyRequestQuantity(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBuyRequestPrice(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBuyRequestSim(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBuyRequestNote(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setBuyRequestMessage(state: MutableState<String>, message: String) {
    state.value = message
}
