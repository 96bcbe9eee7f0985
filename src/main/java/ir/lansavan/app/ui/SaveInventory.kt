/*
 * Saves an inventory entry from the form's state holders. It creates a new row when no existing
 * JSON is given and updates that row otherwise. Each MutableState is bound as a local delegate,
 * loading is set and the error is cleared. A variant id is then resolved, building a custom model
 * first when the brand slug is "other", and the form strings are parsed into a payload sent
 * through the repository. Any thrown failure becomes the error text, and loading is reset whether
 * the save succeeds or fails.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import ir.lansavan.app.arr
import ir.lansavan.app.int_
import ir.lansavan.app.inventoryPayload
import ir.lansavan.app.obj
import ir.lansavan.app.str
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.JsonObject

/**
 * This is a suspend function because the repository calls suspend, and it writes results back into
 * the same state objects the caller passes in.
 */
internal suspend fun saveInventory(
    repo: ir.lansavan.app.LansavanRepository,
    existing: JsonObject?,
    onClose: () -> Unit,
    loadingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>,
    pickState: androidx.compose.runtime.MutableState<PhonePick>,
    conditionState: androidx.compose.runtime.MutableState<String>,
    qtyState: androidx.compose.runtime.MutableState<String>,
    wholesaleState: androidx.compose.runtime.MutableState<String>,
    retailState: androidx.compose.runtime.MutableState<String>,
    purchaseState: androidx.compose.runtime.MutableState<String>,
    purchasePublicState: androidx.compose.runtime.MutableState<Boolean>,
    hideWholesaleState: androidx.compose.runtime.MutableState<Boolean>,
    hideRetailState: androidx.compose.runtime.MutableState<Boolean>,
    warrantyState: androidx.compose.runtime.MutableState<String>,
    warrantyMonthsState: androidx.compose.runtime.MutableState<String>,
    registrationState: androidx.compose.runtime.MutableState<String>,
    gradeState: androidx.compose.runtime.MutableState<String>,
    batteryState: androidx.compose.runtime.MutableState<String>,
    cyclesState: androidx.compose.runtime.MutableState<String>,
    partNumberState: androidx.compose.runtime.MutableState<String>,
    notesState: androidx.compose.runtime.MutableState<String>,
    imagesState: androidx.compose.runtime.MutableState<List<String>>,
) {
    var loading by loadingState
    var error by errorState
    var pick by pickState
    var condition by conditionState
    var qty by qtyState
    var wholesale by wholesaleState
    var retail by retailState
    var purchase by purchaseState
    var purchasePublic by purchasePublicState
    var hideWholesale by hideWholesaleState
    var hideRetail by hideRetailState
    var warranty by warrantyState
    var warrantyMonths by warrantyMonthsState
    var registration by registrationState
    var grade by gradeState
    var battery by batteryState
    var cycles by cyclesState
    var partNumber by partNumberState
    var notes by notesState
    var images by imagesState
    // Clearing the error before the try removes a previous message as soon as a new attempt
    // starts.
    loading = true
    error = null
    try {
        // This starts from the picked variant and stays null when nothing was picked and the brand
        // is not "other".
        var variantId: String? = pick.variantId
        if (pick.brandSlug == "other") {
            // A custom model is created first; its variant id is taken from the response.
            val res = repo.createCustomModel(
                pick.customName.trim(),
                pick.storageGb ?: 128,
                pick.colorName ?: "Black",
                pick.network ?: "4g",
            )
            // The id is taken from a single "variant" object first, then from the first element of
            // a "variants" array, and stays null if neither carries an id.
            variantId = res.obj("variant")?.str("id")
                ?: (res.arr("variants")?.firstOrNull() as? JsonObject)?.str("id")
        }
        // This error() call throws, and the catch below reports its message through the error
        // state.
        val vid = variantId ?: error(Copy.Compose.pickVariant)
        // Refuse to save with the original variant when the model in state was changed.
        if (existing != null) {
            val existingModelId = existing.obj("model")?.str("id")
            val existingVariantId = existing.obj("variant")?.str("id")
            // Example: the row has model A with variant V, and the user switches to model B while
            // the variant is still V, so this throws. A blank modelId skips the check.
            if (pick.modelId.isNotBlank() && pick.modelId != existingModelId && vid == existingVariantId) {
                error(Copy.Compose.modelNeedsVariant)
            }
        }
        // Unparseable numbers become null. qty falls back to 1 and is raised to at least 1, so "0"
        // or "abc" gives 1 and "5" stays 5. A blank part number or blank notes become null, and
        // retailPublic is the inverse of hideRetail.
        val payload = inventoryPayload(
            variantId = vid,
            condition = condition,
            qty = qty.toIntOrNull()?.coerceAtLeast(1) ?: 1,
            wholesale = wholesale.toLongOrNull(),
            retail = retail.toLongOrNull(),
            purchase = purchase.toLongOrNull(),
            purchasePublic = purchasePublic,
            hideWholesale = hideWholesale,
            retailPublic = !hideRetail,
            warrantyType = warranty,
            warrantyMonths = warrantyMonths.toIntOrNull(),
            registration = registration,
            grade = grade,
            battery = battery.toIntOrNull(),
            cycles = cycles.toIntOrNull(),
            regionCode = partNumber.trim().ifBlank { null },
            notes = notes.trim().ifBlank { null },
            imageIds = images,
            // Echo back the stored sim config and version of the existing row.
            simConfig = existing?.str("simConfig"),
            version = existing?.int_("version"),
        )
        if (existing != null) {
            // An existing row without an id throws before any request is sent.
            val id = existing.str("id") ?: error(Copy.Compose.pickVariant)
            repo.updateInventory(id, payload)
        } else {
            repo.createInventory(payload)
        }
        // This runs only when the create or update call returned without throwing, so a failed
        // save keeps the form open.
        onClose()
    } catch (e: Throwable) {
        error = e.userMessage()
    } finally {
        // Resetting in finally keeps loading from staying true after a failure.
        loading = false
    }
}
