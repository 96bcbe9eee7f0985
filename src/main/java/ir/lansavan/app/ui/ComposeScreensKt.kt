package ir.lansavan.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.arr
import ir.lansavan.app.int
import ir.lansavan.app.obj
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

// Builds a pick from a listing item; the brand slug is only known for Apple.
private fun phonePickFromItem(item: JsonObject): PhonePick {
    val model = obj(item, "model")
    val variant = obj(item, "variant")
    val brandName = str(item, "brandName") ?: ""
    // The slug is "apple" if either the escaped name or "Apple" in any case appears. Other brands
    // get an empty slug.
    val isApple = brandName.contains("\u0627\u067e\u0644") || brandName.contains("Apple", ignoreCase = true)
    return PhonePick(
        model?.let { str(it, "brandId") } ?: "",
        if (isApple) "apple" else "",
        brandName,
        model?.let { str(it, "id") } ?: "",
        model?.let { str(it, "fullName") } ?: model?.let { str(it, "name") } ?: "",
        variant?.let { str(it, "id") },
        variant?.let { int(it, "storageGb") },
        variant?.let { str(it, "colorName") }
    )
}

/**
 * Non-object entries are dropped. A null object or missing array gives an empty list.
 */
private fun variantList(obj: JsonObject?): List<JsonObject> =
    obj?.let { arr(it, "variants") }?.mapNotNull { it as? JsonObject } ?: emptyList()

// Finds the variant with the same storage and (case-insensitive) colour.
private fun matchVariantId(variants: List<JsonObject>, storageGb: Int?, colorName: String?): String? {
    // Without both storage and colour no match is tried, so the pick's variantId ends up null.
    if (storageGb == null || colorName == null) return null
    return variants.firstOrNull {
        // A variant with no colour counts as "".
        int(it, "storageGb") == storageGb && (str(it, "colorName") ?: "").equals(colorName, ignoreCase = true)
    }?.let { str(it, "id") }
}

private fun applyCatalogHit(pick: PhonePick, hit: JsonObject): PhonePick {
    val variants = variantList(hit)
    // Brand and model fields come only from the hit, and missing ones become "" rather than
    // keeping the pick's old values. storageGb and colorName are kept so the variant can be
    // matched again in the new model.
    return pick.copy(
        brandId = obj(hit, "brand")?.let { str(it, "id") } ?: "",
        brandSlug = obj(hit, "brand")?.let { str(it, "slug") } ?: "",
        brandName = obj(hit, "brand")?.let { str(it, "name") } ?: "",
        modelId = str(hit, "id") ?: "",
        modelName = str(hit, "fullName") ?: str(hit, "name") ?: "",
        variantId = matchVariantId(variants, pick.storageGb, pick.colorName),
        query = ""
    )
}

// Lists up to 12 catalog hits as cards once the query has at least two characters.
@Composable
private fun CatalogHitResults(hits: List<JsonObject>, q: String, onDetail: (JsonObject) -> Unit) {
    // Under two trimmed characters nothing is drawn, not even the no-matches text.
    if (q.trim().length < 2) return
    if (hits.isEmpty()) { Text(Copy.Compose.noMatches, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)); return }
    Spacer(Modifier.height(8.dp))
    hits.take(12).forEach { hit ->
        LuxuryCard(onClick = { onDetail(hit) }) {
            Text(str(hit, "fullName") ?: "—", color = LansavanColors.fg, fontSize = 14.sp)
            Text(obj(hit, "brand")?.let { str(it, "name") } ?: "", color = LansavanColors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}
