package ir.lansavan.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull

/** List endpoints may return either a bare array or
 *  `{ items, page, pageSize, total, totalPages }`. Accept both.
 */
internal fun JsonElement.asList(): List<JsonObject> = when (this) {
    is JsonArray -> filterIsInstance<JsonObject>()
    is JsonObject -> get("items")?.jsonArray?.filterIsInstance<JsonObject>() ?: emptyList()
    is JsonPrimitive -> emptyList()
}

/**
 * A non-object body is one page that holds every item, so total and pageSize both equal its size.
 */
internal fun JsonElement.asPage(): PageResult = if (this is JsonObject) {
    val items = get("items")?.jsonArray?.filterIsInstance<JsonObject>() ?: emptyList()
    val page = (get("page") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: 1
    val pageSize = (get("pageSize") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: items.size
    val total = (get("total") as? JsonPrimitive)?.contentOrNull?.toIntOrNull() ?: items.size
    // With no totalPages, it rounds up: total 45, pageSize 20 gives (45 + 19) / 20 = 3. A pageSize
    // of 0 gives 1.
    val totalPages = (get("totalPages") as? JsonPrimitive)?.contentOrNull?.toIntOrNull()
        ?: if (pageSize > 0) maxOf(1, (total + pageSize - 1) / pageSize) else 1
    PageResult(items, page, pageSize, total, totalPages)
} else {
    val list = asList()
    PageResult(list, 1, list.size, list.size, 1)
}

// Tiny JSON accessors.
internal fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull
internal fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
internal fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray
/**
 * Accepts JSON numbers and numeric strings; anything else is null.
 */
internal fun JsonObject.long_(key: String): Long? = (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.contentOrNull?.toLongOrNull() }
/**
 * toInt keeps only the low 32 bits, so values outside the Int range wrap around.
 */
internal fun JsonObject.int_(key: String): Int? = long_(key)?.toInt()
internal fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.contentOrNull?.toDoubleOrNull()
/**
 * Null unless the object and both lat and lng are present and numeric.
 */
internal fun JsonObject.point(key: String = "location"): Pair<Double, Double>? {
    val p = obj(key) ?: return null
    val lat = p.num("lat") ?: return null
    val lng = p.num("lng") ?: return null
    return lat to lng
}

/** Coerce a JSON scalar into a real Boolean. Accepts JSON booleans as well as
 *  "true"/"false" strings in any case. */
internal fun JsonObject.bool(key: String): Boolean? = (this[key] as? JsonPrimitive)?.let { p ->
    p.booleanOrNull ?: when (p.contentOrNull?.lowercase()) {
        "true" -> true
        "false" -> false
        else -> null
    }
}
