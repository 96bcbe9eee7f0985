package ir.lansavan.app.ui

import androidx.compose.runtime.MutableState
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

private fun readText(state: MutableState<String>): String = state.value
private fun readHits(models: MutableState<List<JsonObject>>) = models.value
private fun readModels(state: MutableState<List<JsonObject>>) = state.value
private fun readOptions(state: MutableState<List<JsonObject>>) = state.value
private fun readPicked(state: MutableState<JsonObject?>) = state.value
private fun readFlag(state: MutableState<Boolean>) = state.value
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readQuery(query: MutableState<String>) = query.value
private fun readBusy(busy: MutableState<Boolean>) = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

internal fun selectHit(
    onChange: (PhonePick) -> Unit,
    pick: PhonePick,
    query: MutableState<String>,
    hits: MutableState<List<JsonObject>>,
    expanded: MutableState<Boolean>,
    picked: MutableState<JsonObject?>,
    hit: JsonObject,
) {
    // Search state is cleared and the list collapsed before the hit is stored and passed to
    // onChange.
    query.value = ""
    hits.value = emptyList()
    expanded.value = false
    picked.value = hit
    onChange(applyCatalogHit(pick, hit))
}

private fun onHitPicked(function: (PhonePick) -> Unit, pick: PhonePick, hits: MutableState<List<JsonObject>>, i: Int) {
    // Throws if i is outside the hits list. A missing id, slug or name becomes an empty string.
    // Owner, quota user, variant and serial are cleared because they belonged to the previous
    // model.
    val m = readModels(hits)[i]
    function(
        pick.copy(
            brand = str(m, "id") ?: "",
            category = str(m, "slug") ?: "",
            model = str(m, "name") ?: "",
            owner = "",
            quotaUser = "",
            variant = null,
            serial = "",
        )
    )
}

private fun onTextPicked(function: (PhonePick) -> Unit, pick: PhonePick, it: String) {
    // Free text is used for both the display name and the serial field.
    function(
        pick.copy(
            owner = "",
            quotaUser = it,
            serial = it,
        )
    )
}

private fun onOwnerPicked(function: (PhonePick) -> Unit, pick: PhonePick, userId: String, option: JsonObject) {
    // The quota user is fullName, then name, else empty. The variant is matched again from this
    // option's list using the current storage and color.
    function(
        pick.copy(owner = userId, quotaUser = str(option, "fullName") ?: str(option, "name") ?: "",
            variant = matchVariantId(variantList(option), pick.storageGb, pick.colorName))
    )
}

/**
 * A new color clears the chosen variant.
 */
private fun onColorPicked(function: (PhonePick) -> Unit, colors: List<Pair<String, *>>, pick: PhonePick, index: Int) =
    function(pick.copy(variant = null, colorName = colors[index].first))

/**
 * A new storage size also clears the variant. toInt drops any fraction, so 128.0 becomes 128.
 */
private fun onStoragePicked(function: (PhonePick) -> Unit, paid: List<Number>, pick: PhonePick, index: Int) =
    function(pick.copy(variant = null, storageGb = paid[index].toInt()))

private fun onColorNamePicked(function: (PhonePick) -> Unit, pick: PhonePick, colors: List<String>, index: Int) =
    function(pick.copy(costPrice = colors[index]))
