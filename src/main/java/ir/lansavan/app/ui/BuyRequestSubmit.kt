/*
 * Submits the buy-request form. It reads the Compose state holders and builds a JSON body, then
 * updates the existing request when editing or creates a new one. The form closes only on success.
 * loading stays true for the whole call, and any thrown error becomes the error message.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun submitBuyRequest(
    repo: LansavanRepository,
    editing: Boolean,
    existingId: String?,
    onClose: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    pick: MutableState<PhonePick>,
    qty: MutableState<String>,
    maxPrice: MutableState<String>,
    condition: MutableState<String?>,
    notes: MutableState<String>
) {
    loading.value = true; error.value = null
    try {
        var modelId = pick.value.modelId
        var variantId: String? = pick.value.variantId
        // Brand "other" has no catalog entry yet, so a custom model is created first
        if (pick.value.brandSlug == "other") {
            val customModel = repo.createCustomModel(
                pick.value.customName.trim(),
                pick.value.storageGb ?: 128,
                pick.value.colorName ?: "Black",
                pick.value.network ?: "4g"
            )
            // If the response has no id, the picked modelId is kept, but variantId becomes null
            // when the response has no variant id.
            modelId = customModel.str("id") ?: modelId
            variantId = customModel.obj("variant")?.str("id")
        }
        val body = buildJsonObject {
            put("modelId", modelId)
            variantId?.let { put("variantId", it) }
            // Quantity is at least 1: "0", "-3", blank or non-numeric text all send 1.
            put("quantity", qty.value.toIntOrNull()?.coerceAtLeast(1) ?: 1)
            put("isPublic", true)
            maxPrice.value.toLongOrNull()?.let { put("maxUnitPrice", it) }
            condition.value?.let { put("condition", it) }
            if (notes.value.trim().isNotBlank()) put("notes", notes.value.trim())
            // Only create bodies carry ttlHours.
            if (!editing) put("ttlHours", 72)
        }
        // When editing, a null existingId makes !! throw, and the catch below turns that into the
        // error message.
        if (editing) repo.updateBuyRequest(existingId!!, body) else repo.createBuyRequest(body)
        onClose()
    } catch (e: Throwable) {
        error.value = userMessage(e)
    } finally {
        loading.value = false
    }
}
