package ir.lansavan.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** بدنهٔ JSON ایجاد یا ویرایش یک کالای موجودی. */
fun inventoryPayload(
    variantId: String, condition: String, qty: Int, wholesale: Long?, retail: Long?,
    purchase: Long?, purchasePublic: Boolean, hideWholesale: Boolean = false,
    retailPublic: Boolean = true,
    warrantyType: String, warrantyMonths: Int?, registration: String,
    grade: String?, battery: Int?, cycles: Int?, regionCode: String?,
    notes: String?, imageIds: List<String>, simConfig: String?,
    /** نسخه در حالت ویرایش. null در ایجاد. */
    version: Int? = null,
): JsonObject = buildJsonObject {
    put("variantId", variantId); put("condition", condition); put("quantityTotal", qty)
    // Currency is always IRT; no parameter changes it.
    put("currency", "IRT")
    // ویرایش: version بدون status.
    // ایجاد: status/activationStatus پیش‌فرض.
    if (version != null) {
        put("version", version)
    } else {
        put("status", "active"); put("activationStatus", "unknown")
    }
    put("warrantyType", warrantyType)
    put("registrationStatus", registration)
    put("purchasePricePublic", purchasePublic)
    put("retailPricePublic", retailPublic)
    // «قفل قیمت عمده» = hidden.
    put("wholesaleVisibility",
        if (hideWholesale) "hidden" else "all_verified")
    // Null prices and warranty months are left out entirely rather than sent as JSON null.
    wholesale?.let { put("wholesalePrice", it) }
    retail?.let { put("retailPrice", it) }
    purchase?.let { put("purchasePrice", it) }
    warrantyMonths?.let { put("warrantyMonths", it) }
    // نو ⇒ نمرهٔ کالا ارسال نمی‌شود.
    if (!grade.isNullOrBlank() && condition != "new") put("grade", grade)
    // Blank strings are treated like null and omitted.
    if (!regionCode.isNullOrBlank()) put("regionCode", regionCode)
    if (!notes.isNullOrBlank()) put("notes", notes)
    if (!simConfig.isNullOrBlank()) put("simConfig", simConfig)
    // An empty list omits imageFileIds rather than sending an empty array.
    if (imageIds.isNotEmpty()) put("imageFileIds", buildJsonArray { imageIds.forEach { add(JsonPrimitive(it)) } })
    // Any non-new condition sends usedDetails, as an empty object when battery and cycles are both
    // null.
    if (condition != "new") putJsonObject("usedDetails") {
        battery?.let { put("batteryHealth", it) }
        cycles?.let { put("cycleCount", it) }
    }
}
