/*
 * Lets a user choose a phone's brand, model, colour, storage and network, and loads the catalog
 * data behind each choice. The caller owns the PhonePick, and every change goes back through
 * onChange as an edited copy. PhonePicker keeps only transient UI state: search text, hits, the
 * brand and model lists and the loaded model detail. Its LaunchedEffects refetch when the pick's
 * ids change and write back derived fields such as brand slug, model name and variant id. Colour,
 * storage and network options come from the loaded model's variants and specs, or from fixed lists
 * when the brand slug is "other". Around it sit helpers that turn listing items and catalog hits
 * into picks and match variants, plus small MutableState readers and writers and a buy request
 * submit launcher.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.int_
import ir.lansavan.app.networkFa
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.MutableState
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Builds a pick from a listing item; the brand slug is only known for Apple.
internal fun phonePickFromItem(item: JsonObject): PhonePick {
    // Model and variant are nested objects in the listing item; when either is absent, its fields
    // fall back to an empty string or null.
    val model = obj(item, "model")
    val variant = obj(item, "variant")
    val brandName = str(item, "brandName") ?: ""
    // A brand counts as Apple when its name contains either the escaped non-Latin substring or
    // "Apple" in any case. Any other brand gets an empty slug, which the slug-resolution effect in
    // PhonePicker can fill in later if brandId matches a loaded brand.
    val isApple = brandName.contains("\u0627\u067e\u0644") || brandName.contains("Apple", ignoreCase = true)
    // The model name prefers fullName over name, and variant id, storage and colour are all null
    // when the item has no variant object.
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
 * Keeps only the JsonObject entries of the "variants" array. A null obj or a missing array gives
 * an empty list, so callers can iterate without null checks.
 */
private fun variantList(obj: JsonObject?): List<JsonObject> =
    obj?.let { arr(it, "variants") }?.mapNotNull { it as? JsonObject } ?: emptyList()

// Finds the variant with the same storage and (case-insensitive) colour.
private fun matchVariantId(variants: List<JsonObject>, storageGb: Int?, colorName: String?): String? {
    // Storage and colour must both be known; a pick with only storage set returns null rather than
    // guessing the first variant of that size.
    if (storageGb == null || colorName == null) return null
    return variants.firstOrNull {
        // Example: storageGb 128 with colorName "black" matches a variant {storageGb: 128,
        // colorName: "Black"}. A variant with no colorName is compared as an empty string.
        int(it, "storageGb") == storageGb && (str(it, "colorName") ?: "").equals(colorName, ignoreCase = true)
    }?.let { str(it, "id") }
}

/**
 * Takes brand and model from a hit whose brand is a nested object, and keeps the pick's storage,
 * colour and network. It then matches the variant again against this hit's own variants and clears
 * query. The local selectHit in PhonePicker reads flat brandId, brandSlug and brandName keys
 * instead.
 */
private fun applyCatalogHit(pick: PhonePick, hit: JsonObject): PhonePick {
    val variants = variantList(hit)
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
    // Below two trimmed characters nothing is drawn, which matches the search effect that empties
    // the hits below that length.
    if (q.trim().length < 2) return
    // An empty list with a long enough query shows the no-matches text. That includes a failed
    // search, and the wait before the first results of a new search arrive.
    if (hits.isEmpty()) { Text(Copy.Compose.noMatches, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp)); return }
    Spacer(Modifier.height(8.dp))
    // Only the first 12 hits are shown, and clicking a card passes the whole hit object to
    // onDetail.
    hits.take(12).forEach { hit ->
        LuxuryCard(onClick = { onDetail(hit) }) {
            Text(str(hit, "fullName") ?: "—", color = LansavanColors.fg, fontSize = 14.sp)
            Text(obj(hit, "brand")?.let { str(it, "name") } ?: "", color = LansavanColors.muted, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** Picks brand, model, colour, storage and network of a phone and loads the catalog data for it. */
@Composable
internal fun PhonePicker(
    repository: LansavanRepository,
    isListing: Boolean,
    value: PhonePick,
    onChange: (PhonePick) -> Unit,
    lockModel: Boolean = false,
) {
    // modelSearch drives the debounced catalog search, while modelQuery only filters the per-brand
    // model list already loaded.
    var modelSearch by remember { mutableStateOf("") }
    var modelHits by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var brands by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var models by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Holds the full catalog model for value.modelId, and feeds the colour, storage and network
    // options and the variant matching.
    var detail by remember { mutableStateOf<JsonObject?>(null) }
    var showManual by remember { mutableStateOf(false) }
    var modelQuery by remember { mutableStateOf("") }
    // Only used when lockModel is true; it also keys the search effect, so opening the dialog
    // restarts the search.
    var showModelSearchDialog by remember { mutableStateOf(false) }

    // Brands load once when the picker enters composition. A failure is swallowed and leaves the
    // list empty, so the brand row is empty and slug resolution has nothing to match.
    LaunchedEffect(Unit) { runCatching { brands = repository.catalogBrands() } }

    // Resolve the brand slug and name when only the brand id is set.
    LaunchedEffect(brands, value.brandId) {
        // Acts only when an id is present and the slug is missing, for example a non-Apple pick
        // from phonePickFromItem. Once the slug is written, this guard stops the onChange below
        // from repeating.
        if (value.brandId.isNullOrBlank() || !value.brandSlug.isNullOrBlank()) return@LaunchedEffect
        val brand = brands.find { str(it, "id") == value.brandId } ?: return@LaunchedEffect
        val slug = str(brand, "slug") ?: ""
        // A brand without a slug is left alone; if the brand has no name, the pick's existing
        // brandName is kept.
        if (slug.isBlank()) return@LaunchedEffect
        onChange(value.copy(brandSlug = slug, brandName = str(brand, "name") ?: value.brandName))
    }

    // Debounced model search.
    LaunchedEffect(modelSearch, showModelSearchDialog, lockModel) {
        // With lockModel, searching happens only while the dialog is open, and closing the dialog
        // clears the hits.
        if (lockModel && !showModelSearchDialog) {
            modelHits = emptyList()
            return@LaunchedEffect
        }
        if (modelSearch.trim().length < 2) {
            modelHits = emptyList()
            return@LaunchedEffect
        }
        // LaunchedEffect cancels the previous run whenever modelSearch changes, so this delay
        // works as a debounce: only text left unchanged for 250 ms reaches catalogSearch, and it
        // is sent trimmed.
        delay(250)
        runCatching {
            modelHits = repository.catalogSearch(modelSearch.trim())
        }.onFailure { modelHits = emptyList() }
    }

    LaunchedEffect(value.brandId, lockModel) {
        // An "other" brand has no catalog models, and with a locked model the manual list is never
        // drawn, so nothing is loaded in either case.
        if (lockModel || value.brandId.isNullOrBlank() || value.brandSlug == "other") {
            models = emptyList()
            return@LaunchedEffect
        }
        // Keyed on brandId, so picking another brand reloads the list; a failure empties it.
        runCatching { models = repository.catalogModels(value.brandId) }.onFailure { models = emptyList() }
    }

    LaunchedEffect(value.modelId) {
        if (value.modelId.isNullOrBlank() || value.brandSlug == "other") {
            detail = null
            return@LaunchedEffect
        }
        // Drops a detail that belongs to another model before fetching, so the options and variant
        // matching do not use old variants while the request runs. A detail that already matches
        // stays visible during the refetch.
        if (detail?.let { str(it, "id") } != value.modelId) detail = null
        // If the fetch fails, a detail that still matches value.modelId is kept; any other detail
        // is cleared.
        runCatching { detail = repository.catalogModel(value.modelId) }
            .onFailure { if (detail?.let { str(it, "id") } != value.modelId) detail = null }
    }

    // Derived from the slug on every recomposition, so picking the "other" brand switches all
    // option lists at once.
    val other = value.brandSlug == "other"
    val variants = variantList(detail)

    // Each pair is (stored colour name, display label). The "other" brand gets five fixed English
    // names, each with its own display label.
    val colors: List<Pair<String, String>> = if (other) {
        listOf("Black" to "مشکی", "White" to "سفید", "Blue" to "آبی", "Gold" to "طلایی", "Gray" to "خاکستری")
    } else {
        // Names are compared in lower case, so "Black" and "black" from two variants give one
        // pill. The first spelling wins, labelled with its colorNameFa or else the name itself.
        val seen = linkedSetOf<String>()
        buildList {
            for (variant in variants) {
                val name = str(variant, "colorName") ?: continue
                if (seen.add(name.lowercase())) add(name to (str(variant, "colorNameFa") ?: name))
            }
            val current = value.colorName
            // Keeps the current colour selectable when the detail is not loaded yet or lacks it.
            // The colour is its own label.
            if (!current.isNullOrBlank() && seen.add(current.lowercase())) add(current to current)
        }
    }
    // Example: variants with 128, 256 and 128 and a pick storage of 512 give the sorted list [128,
    // 256, 512]. The "other" brand uses a fixed list.
    val storages = if (other) listOf(64, 128, 256, 512, 1024) else {
        val set = mutableSetOf<Int>()
        for (variant in variants) int_(variant, "storageGb")?.let { set.add(it) }
        value.storageGb?.let { set.add(it) }
        set.sorted()
    }
    val networks = if (other) listOf("4g", "5g") else {
        // Reads detail.specs.networks and keeps the content of primitive entries only.
        val fromSpec = detail?.let { obj(it, "specs") }?.let { spec -> arr(spec, "networks") }
            ?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
        // With no spec networks, or no detail yet, the list falls back to "4g". A current network
        // missing from the list is put first: spec ["4g", "5g"] with pick "3g" gives ["3g", "4g",
        // "5g"].
        val base = fromSpec.ifEmpty { listOf("4g") }
        value.network?.takeIf { it.isNotBlank() }?.let { current ->
            if (current !in base) listOf(current) + base else base
        } ?: base
    }

    // Brings the pick in line with the loaded detail by filling in the model name and variant id.
    // It runs again when colour, storage or the model changes.
    LaunchedEffect(detail, value.colorName, value.storageGb, value.modelName, value.modelId) {
        if (other || detail == null) return@LaunchedEffect
        // Skips a detail for a different model, the short window after modelId changes and before
        // the modelId effect clears or replaces detail.
        if (detail?.let { str(it, "id") } != value.modelId) return@LaunchedEffect

        val resolvedModel = detail?.let { str(it, "fullName") } ?: detail?.let { str(it, "name") }
        val matchedVariant = matchVariantId(variants, value.storageGb, value.colorName)

        var next = value
        if (!resolvedModel.isNullOrBlank() && resolvedModel != value.modelName) {
            next = next.copy(modelName = resolvedModel)
        }
        // There are three outcomes. A match that differs from the current id replaces it. No match
        // while colour, storage and a variant id are all set clears the id. Otherwise, for example
        // when colour is still unset, variantId stays as it is, such as one taken from a listing
        // item.
        if (matchedVariant != null && matchedVariant != value.variantId) {
            next = next.copy(variantId = matchedVariant)
        } else if (matchedVariant == null && value.variantId != null &&
            value.colorName != null && value.storageGb != null
        ) {
            next = next.copy(variantId = null)
        }
        // Reports only a real change, compared by equals. On the next run the values already agree
        // and nothing is sent, so the effect settles.
        if (next != value) onChange(next)
    }

    // Applies a catalog search hit to the pick and closes the search.
    fun selectHit(hit: JsonObject) {
        // Reads the hit's flat brand keys. variantId is cleared so that the detail effect can
        // match it again from storage and colour once the new model loads.
        onChange(
            value.copy(
                brandId = str(hit, "brandId") ?: "",
                brandSlug = str(hit, "brandSlug") ?: "",
                brandName = str(hit, "brandName") ?: "",
                modelId = str(hit, "id") ?: "",
                modelName = str(hit, "fullName") ?: str(hit, "name") ?: "",
                variantId = null,
            ),
        )
        modelSearch = ""
        modelHits = emptyList()
        showModelSearchDialog = false
        // Clearing detail shrinks the options to the current colour and storage until the modelId
        // effect loads the new model.
        detail = null
    }

    Column {
        if (lockModel) {
            // A blank modelName falls back to customName, and then to a dash.
            val modelLine = value.modelName.ifBlank { value.customName }.ifBlank { "—" }
            LtrText(modelLine, LansavanColors.fg, 22.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(12.dp))
            // Opening the dialog resets the search text and hits so that it starts empty;
            // showModelSearchDialog is a key, so the search effect runs again.
            GhostButton(Copy.Compose.changeModel) {
                modelSearch = ""
                modelHits = emptyList()
                showModelSearchDialog = true
            }
            if (showModelSearchDialog) {
                // usePlatformDefaultWidth = false lets the panel span the width with its own 16 dp
                // padding, and imePadding keeps the field above the keyboard.
                Dialog(
                    onDismissRequest = { showModelSearchDialog = false },
                    properties = DialogProperties(usePlatformDefaultWidth = false),
                ) {
                    Box(
                        Modifier.fillMaxSize().padding(16.dp).imePadding(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(
                            Modifier.fillMaxWidth().fillMaxHeight(0.85f)
                                .background(LansavanColors.surface, RoundedCornerShape(16.dp))
                                .padding(16.dp),
                        ) {
                            OverlayHeader(
                                title = Copy.Compose.changeModel,
                                onClose = { showModelSearchDialog = false },
                            )
                            LansavanField(
                                modelSearch,
                                { modelSearch = it },
                                hint = Copy.Compose.catalogHint,
                            )
                            // weight(1f) gives the scrollable hit list whatever height is left in
                            // the panel, which takes 85% of the dialog's height.
                            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                                CatalogHitResults(
                                    modelHits,
                                    modelSearch,
                                    onDetail = ::selectHit,
                                )
                            }
                        }
                    }
                }
            }
        } else {
            LansavanField(modelSearch, { modelSearch = it }, hint = Copy.Compose.catalogHint)
            CatalogHitResults(
                modelHits,
                modelSearch,
                onDetail = ::selectHit,
            )
            // Shows the chosen name, with customName used when modelName is blank.
            if (!value.modelName.isNullOrBlank() || !value.customName.isNullOrBlank()) {
                Text(
                    "${Copy.Compose.selected}: ${value.modelName.ifBlank { value.customName }}",
                    color = LansavanColors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(vertical = 8.dp),
                )
            }
            GhostButton(if (showManual) Copy.Compose.hideManual else Copy.Compose.manual) {
                showManual = !showManual
            }
            // The manual pickers are shown when toggled, and always for the "other" brand, so the
            // custom name field stays reachable.
            if (showManual || other) {
                Spacer(Modifier.height(8.dp))
                Text(Copy.Compose.brand, color = LansavanColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(6.dp))
                // Labels are mapped from brands in order, so onSelect's index maps back to the
                // same brand. Picking a brand clears model and variant but leaves customName,
                // which onBrandPicked clears.
                PillRow(
                    brands.map { (str(it, "name") ?: "") to (str(it, "id") == value.brandId) },
                    onSelect = { idx ->
                        val brand = brands[idx]
                        onChange(
                            value.copy(
                                brandId = str(brand, "id") ?: "",
                                brandSlug = str(brand, "slug") ?: "",
                                brandName = str(brand, "name") ?: "",
                                modelId = "",
                                modelName = "",
                                variantId = null,
                            ),
                        )
                    },
                )
                if (other) {
                    Spacer(Modifier.height(8.dp))
                    LansavanField(
                        value.customName,
                        { onChange(value.copy(customName = it)) },
                        hint = Copy.Compose.customModel,
                    )
                } else if (value.brandId.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // The filter field appears only when the brand has more than eight models.
                    if (models.size > 8) {
                        LansavanField(modelQuery, { modelQuery = it }, hint = Copy.Compose.model)
                    }
                    // Matches case-insensitively over fullName followed by name. Example: "pro"
                    // matches fullName "iPhone 15 Pro". At most 40 pills are drawn.
                    val filtered = models.filter { model ->
                        val combined = (str(model, "fullName") ?: "") + (str(model, "name") ?: "")
                        modelQuery.isBlank() || combined.contains(modelQuery, true)
                    }.take(40)
                    for (model in filtered) {
                        // Models without an id are skipped. A pill shows name or the id, while the
                        // stored modelName prefers fullName.
                        val id = str(model, "id") ?: continue
                        Pill(
                            str(model, "name") ?: id,
                            value.modelId == id,
                            onClick = {
                                onChange(
                                    value.copy(
                                        modelId = id,
                                        modelName = str(model, "fullName") ?: str(model, "name") ?: id,
                                        variantId = null,
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
        // The option rows appear once a model id is set, or at once for the "other" brand.
        if (!value.modelId.isNullOrBlank() || other) {
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.color)
            // Picking a colour or storage here keeps variantId, and the detail effect then matches
            // it again or clears it.
            PillRow(colors.map { (name, label) ->
                label to (value.colorName == name)
            }, onSelect = { idx -> onChange(value.copy(colorName = colors[idx].first)) })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.storage)
            PillRow(storages.map { gb ->
                "$gb GB" to (value.storageGb == gb)
            }, onSelect = { idx -> onChange(value.copy(storageGb = storages[idx])) })
            Spacer(Modifier.height(12.dp))
            SectionTitle(Copy.Compose.network)
            // Pills show networkFa's label, while the pick stores the raw network value.
            PillRow(networks.map { networkFa(it) to (value.network == it) },
                onSelect = { idx -> onChange(value.copy(network = networks[idx])) })
        }
        // In listing mode, a catalog model with no matched variant gets a prompt to choose colour
        // and storage.
        if (isListing && value.variantId == null && !other && !value.modelId.isNullOrBlank()) {
            Text(Copy.Compose.pickVariant, color = LansavanColors.muted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
    }
}

/**
 * These readers and writers only get or set the state's value and do nothing else.
 */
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

/**
 * Resets the query, hits and expanded flag, and records the raw hit in picked before onChange. The
 * pick itself is built by applyCatalogHit from the hit's nested brand object.
 */
internal fun selectHit(
    onChange: (PhonePick) -> Unit,
    pick: PhonePick,
    query: MutableState<String>,
    hits: MutableState<List<JsonObject>>,
    expanded: MutableState<Boolean>,
    picked: MutableState<JsonObject?>,
    hit: JsonObject,
) {
    query.value = ""
    hits.value = emptyList()
    expanded.value = false
    picked.value = hit
    onChange(applyCatalogHit(pick, hit))
}

private fun onBrandPicked(onChange: (PhonePick) -> Unit, pick: PhonePick, brands: MutableState<List<JsonObject>>, i: Int) {
    // Throws if i is outside the brands list. A missing id, slug or name becomes an empty string.
    // Model, variant and custom name are cleared because they belonged to the previous
    // brand.
    val m = readModels(brands)[i]
    onChange(
        pick.copy(
            brandId = str(m, "id") ?: "",
            brandSlug = str(m, "slug") ?: "",
            brandName = str(m, "name") ?: "",
            modelId = "",
            modelName = "",
            variantId = null,
            customName = "",
        )
    )
}

private fun onTextPicked(onChange: (PhonePick) -> Unit, pick: PhonePick, text: String) {
    // Free text is used for both the display name and the custom name.
    onChange(
        pick.copy(
            modelId = "",
            modelName = text,
            customName = text,
        )
    )
}

private fun onModelPicked(onChange: (PhonePick) -> Unit, pick: PhonePick, modelId: String, model: JsonObject) {
    // The model name is fullName, then name, else empty. The variant is matched again from this
    // model's list using the current storage and color.
    onChange(
        pick.copy(modelId = modelId, modelName = str(model, "fullName") ?: str(model, "name") ?: "",
            variantId = matchVariantId(variantList(model), pick.storageGb, pick.colorName))
    )
}

/**
 * Clears variantId so the previous variant does not outlive a colour change; only the first item
 * of the chosen pair is stored.
 */
private fun onColorPicked(onChange: (PhonePick) -> Unit, colors: List<Pair<String, *>>, pick: PhonePick, index: Int) =
    onChange(pick.copy(variantId = null, colorName = colors[index].first))

/**
 * Accepts any Number and stores toInt(), so 128L becomes 128; variantId is cleared as with colour.
 */
private fun onStoragePicked(onChange: (PhonePick) -> Unit, storages: List<Number>, pick: PhonePick, index: Int) =
    onChange(pick.copy(variantId = null, storageGb = storages[index].toInt()))

/**
 * Network plays no part in variant matching, so variantId is kept.
 */
private fun onNetworkPicked(onChange: (PhonePick) -> Unit, pick: PhonePick, networks: List<String>, index: Int) =
    onChange(pick.copy(network = networks[index]))

// The state readers and writers used by the buy request, phone picker and add inventory screens,
// and a helper that starts the buy request coroutine.

internal fun buyRequestPick(state: MutableState<PhonePick>): PhonePick = state.value

internal fun buyRequestQuantity(state: MutableState<String>): String = state.value

internal fun buyRequestPrice(state: MutableState<String>): String = state.value

internal fun buyRequestSim(state: MutableState<String>): String = state.value

internal fun buyRequestNote(state: MutableState<String>): String = state.value

private fun buyRequestSaving(state: MutableState<Boolean>): Boolean = state.value

/**
 * Written by the buy request flow around a submit; the value is stored as given.
 */
internal fun setBuyRequestSaving(state: MutableState<Boolean>, saving: Boolean) {
    state.value = saving
}

private fun buyRequestMessage(state: MutableState<String>): String = state.value

// Runs the buy request submission in the screen's coroutine scope.
private fun launchBuyRequestSubmit(
    scope: CoroutineScope,
    repository: LansavanRepository,
    isEdit: Boolean,
    editId: String?,
    onDone: () -> Unit,
    pick: MutableState<PhonePick>,
    quantity: MutableState<String>,
    maxPrice: MutableState<String>,
    condition: MutableState<String?>,
    notes: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>
) {
    // The whole submit runs inside one coroutine; submitBuyRequest keeps saving true while the
    // request is in flight and leaves a failure's text in error. The field values are read when
    // the coroutine runs, so edits made in between are sent.
    scope.launch { submitBuyRequest(repository, isEdit, editId, onDone, saving, error, pick, quantity, maxPrice, condition, notes) }
}

/**
 * Each picker setter replaces the whole value, so list setters swap in a new list rather than
 * merging with the old one.
 */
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

/**
 * The inventory setters store text exactly as typed, with no trimming or parsing here.
 */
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

/**
 * Replaces the tag list wholesale; callers add or remove a tag by building the new list
 * themselves.
 */
internal fun setInventoryTags(state: MutableState<List<String>>, tags: List<String>) {
    state.value = tags
}

/**
 * Replaces the photo list as a whole; the order of the given list is kept.
 */
internal fun setInventoryPhotos(state: MutableState<List<Uri>>, photos: List<Uri>) {
    state.value = photos
}

internal fun setInventoryMessage(state: MutableState<String>, message: String) {
    state.value = message
}

private fun setInventoryCameraUri(state: MutableState<Uri>, uri: Uri) {
    state.value = uri
}

/**
 * The buy request setters mirror the buyRequest readers above, one per field.
 */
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
