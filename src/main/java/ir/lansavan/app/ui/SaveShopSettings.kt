/*
 * Saves the shop form in two requests: first the trimmed email, with blank sent as null, then a
 * JSON patch of the shop fields. A busy flag brackets both steps and the previous error is
 * cleared. Any exception at either step becomes a user message, and saved is left unset.
 */
package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.userMessage
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

internal class SaveShopSettings(
    private val repo: LansavanRepository,
    private val shopSaving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val email: MutableState<String>,
    private val shopName: MutableState<String>,
    private val shopType: MutableState<String>,
    private val cityId: MutableState<String?>,
    private val shopAddress: MutableState<String>,
    private val shopDescription: MutableState<String>,
    private val secondaryPhone: MutableState<String>,
    private val landline: MutableState<String>,
    private val telegram: MutableState<String>,
    private val instagram: MutableState<String>,
    private val shopLat: MutableState<Double?>,
    private val shopLng: MutableState<Double?>,
    private val saved: MutableState<Boolean>,
) {
    suspend fun run() {
        shopSaving.value = true
        error.value = null
        try {
            // If this call fails, the shop patch is never built or sent.
            repo.updateEmail(email.value.trim().ifBlank { null })

            val patch = buildJsonObject {
                put("name", shopName.value.trim())
                put("type", shopType.value)
                // A null city is left out of the patch rather than sent as null.
                cityId.value?.let { put("cityId", it) }
                // the address is only sent once it has at least 5 characters
                if (shopAddress.value.trim().length >= 5) put("address", shopAddress.value.trim())
                // Optional text fields are sent trimmed and only when non-empty, so a field
                // holding only spaces, such as "  ", omits its key.
                if (shopDescription.value.trim().isNotEmpty()) put("description", shopDescription.value.trim())
                if (secondaryPhone.value.trim().isNotEmpty()) put("secondaryPhone", secondaryPhone.value.trim())
                if (landline.value.trim().isNotEmpty()) put("landline", landline.value.trim())
                if (telegram.value.trim().isNotEmpty()) put("telegram", telegram.value.trim())
                if (instagram.value.trim().isNotEmpty()) put("instagram", instagram.value.trim())
                // include the shop location
                putJsonObject("location") {
                    // Both coordinates must be set here; a null lat or lng throws, and that is
                    // reported through error like any other failure.
                    put("lat", shopLat.value!!)
                    put("lng", shopLng.value!!)
                }
                put("locationPrecision", "exact")
            }
            repo.updateShop(patch)
            saved.value = true
        } catch (e: Throwable) {
            error.value = e.userMessage()
        } finally {
            shopSaving.value = false
        }
    }
}
